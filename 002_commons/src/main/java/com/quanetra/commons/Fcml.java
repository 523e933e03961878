/*
 * An fcml message: a Message whose root element must be named fcml, carrying to, reply_to, from
 * and type attributes set through typed setters. The parsing constructors go through Message, and
 * parse rejects any other element name before handing the reader on.
 */
package com.quanetra.commons;

import java.io.IOException;

public class Fcml extends Message implements FcmlValues {

	/**
	 * The client id is stored in its string form, the same form ClientId is later rebuilt from.
	 */
	public void setTo(ClientId to) {
		this.setTo(to.toString());
	}

	public void setTo(String to) {
		this.putAttribute("to", to);
	}

	public void setReplyTo(String to) {
		this.putAttribute("reply_to", to);
	}

	public void setFrom(ClientId from) {
		this.putAttribute("from", from.toString());
	}

	public void setType(String type) {
		this.putAttribute("type", type);
	}

	public String getName() {
		return "fcml";
	}

	public String getObjectName() {
		return getName();
	}

	protected void parse(XmlReader fcml) throws IOException {
		// The name check must run before super.parse, so a foreign element is refused before any
		// of it is read.
		if (!"fcml".equals(fcml.getName()))
			throw new IOException("Invalid fcml.");
			
		super.parse(fcml);
	}

	public Fcml() {
		super();
	}

	public Fcml(ClientId from) {
		setFrom(from);
	}

	public Fcml(String fcml) throws IOException {
		super(fcml);
	}

	public Fcml(XmlReader fcml) throws IOException {
		super(fcml);
	}

	public Fcml(ClientId from, String to) {
		setFrom(from);
		setTo(to);
	}

	public Fcml(ClientId from, String to, String replyTo) {
		setFrom(from);
		setTo(to);
		setReplyTo(replyTo);
	}
}
