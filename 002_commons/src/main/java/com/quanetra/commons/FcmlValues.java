package com.quanetra.commons;

/**
 * Values of the fcml message.
 */
public interface FcmlValues {

	/**
	 * Message types of the fcml "type" attribute. equals also accepts the
	 * type string itself.
	 */
	public static final class Type {
		public static final Type LOG = new Type("log");
		public static final Type CONFIG = new Type("config");

		private final String value;

		private Type(String value) {
			this.value = value;
		}

		public boolean equals(Object o) {
			if (o instanceof Type)
				o = o.toString();
			return value.equals(o);
		}

		public int hashCode() {
			return value.hashCode();
		}

		public String toString() {
			return value;
		}
	}
}
