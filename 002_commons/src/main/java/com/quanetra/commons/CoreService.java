package com.quanetra.commons;

/**
 * A client service of the core, known by its name and type.
 */
public interface CoreService {

	/**
	 * Service types; toString() gives the type string used on the wire.
	 */
	public enum Type {
		AGENT("agent"), STORE("store"), DRIVER("driver"), ROUTER("router"), GATEWAY("gateway");

		private final String value;

		private Type(String value) {
			this.value = value;
		}

		public String toString() {
			return value;
		}
	}

	/**
	 * @return the client name, demanded as the pipe id
	 */
	String getServiceName();

	/**
	 * @return a Type's toString()
	 */
	String getServiceType();
}
