package com.quanetra.commons;

import java.util.List;

/**
 * A subscription entry: who subscribed (from) to which node type of which
 * client and object, optionally for some attributes only.
 */
public class Subscriber {

	private String from;
	private String client;
	private String object;
	private String type;
	private List attributes;

	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public String getClient() {
		return client;
	}

	public void setClient(String client) {
		this.client = client;
	}

	public String getObject() {
		return object;
	}

	public void setObject(String object) {
		this.object = object;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public List getAttributes() {
		return attributes;
	}

	public void setAttributes(List attributes) {
		this.attributes = attributes;
	}

	public boolean equals(Object o) {
		if (!(o instanceof Subscriber))
			return false;
		Subscriber s = (Subscriber) o;
		return same(from, s.from) && same(client, s.client)
				&& same(object, s.object) && same(type, s.type)
				&& same(attributes, s.attributes);
	}

	private static boolean same(Object a, Object b) {
		return (a == null) ? (b == null) : a.equals(b);
	}

	public int hashCode() {
		return toString().hashCode();
	}

	public String toString() {
		return from + " " + client + "." + object + "[type=" + type + " " + attributes + "]";
	}
}
