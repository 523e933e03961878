/*
 * Models the authenticate family of messages, whose tag name is not fixed. The building
 * constructors set methodName to "authenticate", while parse replaces it with whatever non-null
 * tag it finds. That lets one class carry authenticate, deactivate or authenticated messages. The
 * three-argument constructor fills in basic credentials and a serial number as attributes.
 */
package com.quanetra.commons;

import java.io.IOException;

@SuppressWarnings("serial")
public class AuthenticateMessage extends Message
{
	public static final String AUTHENTICATE = "authenticate";
	public static final String DEACTIVATE = "deactivate";
	public static final String AUTHENTICATED = "authenticated";

	public static final String RESULT = "result";
	
	public static final String NEED_AUTHENTICATION = "401";
	public static final String DESCRIPTION = "description";
	public static final String UNAUTHORIZED = "Unauthorized";
	
	public static final String ATTRIBUTE_TYPES = "types";
	public static final String TYPE_BASIC = "basic";
	
	public static final String ATTRIBUTE_USERNAME = "username";
	public static final String ATTRIBUTE_PASSWORD = "password";
	
	
	/**
	 * Tag name of this message.
	 */
	private String methodName;
	
	@Override
	public String getName()
	{
		return methodName;
	}

	@Override
	public String getObjectName()
	{
		return getName();
	}
	
	/**
	 * 
	 * @param username
	 * @param password
	 * @param serialNumber
	 */
	public AuthenticateMessage(String username, String password, String serialNumber)
	{
		super();
		this.methodName = AUTHENTICATE;
		putAttribute("type", TYPE_BASIC);
		putAttribute(ATTRIBUTE_USERNAME, username);
		putAttribute(ATTRIBUTE_PASSWORD, password);
		putAttribute("serialNumber", serialNumber);
	}
	
	@Override
	protected void parse(XmlReader xr) throws IOException
	{
		String name = xr.getName();
		if (name == null)
		{
			throw new IOException("Invalid xml");
		}
		// Any non-null tag is accepted and kept, so a received deactivate or authenticated reply
		// reports its real tag instead of "authenticate".
		this.methodName = name;
		super.parse(xr);
	}
	
	// Parses from a string
	public AuthenticateMessage(String doc) throws IOException
	{
		super(doc);
	}
	
	// Parses from a reader
	public AuthenticateMessage(XmlReader xr) throws IOException
	{
		super(xr);
		
	}
	
	// Empty message to be filled in with attributes
	public AuthenticateMessage()
	{
		super();
		// Set here so an empty message still has a tag name before attributes are added.
		this.methodName = AUTHENTICATE;
	}
	
}
