/*
 * Models the activate message, whose tag name is always "activate". parse rejects any other root
 * tag before passing the reader to the Message base class. The getters read the domain id,
 * password, activation flag and portal host and SSL settings from the attributes found there.
 */
package com.quanetra.commons;

import java.io.IOException;
import java.text.SimpleDateFormat;

/** 
 * Activation message exchanged with the portal.  Carries the domain id,
 * password, activation state and the portal host and SSL settings.
 */
@SuppressWarnings("serial")
public class ActivateMessage extends Message 
{
	public static final String ACTIVATE = "activate";
	private static final String ATTRIBUTE_ID = "domain";
	public static final String ATTRIBUTE_PASSWORD = "password";
	public static final String ATTRIBUTE_ACTIVATED = "activated";
	public static final String ATTRIBUTE_PORTALHOSTNAME = "portal_hostname";
	public static final String ATTRIBUTE_PORTALSSL = "portal_ssl";
	private static final String ACTIVATED_TRUE = "true";
	public static final SimpleDateFormat ACTIVATE_DATE_FORMAT=new SimpleDateFormat("yyyyMMdd");
	public static final String ATTRIBUTE_MAC = "mac";
	public static final String ATTRIBUTE_SERIALNUMBER = "serialNumber";
	
	
	@Override
	public String getName() 
	{
		return ACTIVATE;
	}

	@Override
	public String getObjectName() 
	{
		return getName();
	}
	
	@Override
	protected void parse(XmlReader xr) throws IOException 
	{
		String name = xr.getName();
		// The tag is checked before super.parse, so a document with a different root tag fails
		// with IOException rather than being read as an activation.
		if (!ACTIVATE.equals(name))
		{
			throw new IOException("Invalid activate.");
		}
		super.parse(xr);
	}

	public boolean isActivated()
	{
		// Only the exact string "true" counts as activated; any other value, including "TRUE" or
		// null, gives false.
		return ACTIVATED_TRUE.equals(getAttributeValue(ATTRIBUTE_ACTIVATED));
	}
	
	
	public String getNewPortalHostname()
	{
		return getAttributeValue(ATTRIBUTE_PORTALHOSTNAME);
	}
	
	public String getNewPortalSSL()
	{
		// This returns the raw attribute text and does not convert it to a boolean, so callers
		// must interpret the value themselves.
		return getAttributeValue(ATTRIBUTE_PORTALSSL);
	}
	
	public String getId()
	{
		return getAttributeValue(ATTRIBUTE_ID);
	}
	
	public String getPassword()
	{
		return getAttributeValue(ATTRIBUTE_PASSWORD);
	}
	
	
	// Parses the message from a string
	public ActivateMessage(String doc) throws IOException
	{
		super(doc);
	}
	
	public ActivateMessage()
	{
		super();
	}
}
