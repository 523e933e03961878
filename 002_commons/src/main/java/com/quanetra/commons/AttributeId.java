package com.quanetra.commons;

/**
 * A four-part id whose last part names an attribute of the object given by the base id.
 */
public class AttributeId extends FourPartId
{
	/**
	 * Get the attribute being modified by this <tt>AttributeId</tt>.
	 * 
	 * @return <tt>String</tt>.
	 */
	public String getAttribute()
	{
		// The attribute name is the fourth part of the id.
		return fourthPart;
	}
	
	/**
	 * Constructor for the AttributeId class.
	 * 
	 * @param baseId - <tt>ObjectId</tt> of the attribute source.
	 * @param attr - <tt>String</tt> attribute being identified by this <tt>AttributeId</tt>.
	 */
	public AttributeId(ObjectId baseId, String attr)
	{
		super(baseId, attr);
	}
	
	/**
	 * Constructor for the AttributeId class.
	 * 
	 * @param name - <tt>String</tt> representation of the <tt>AttributeId</tt>.
	 */
	public AttributeId(String name)
	{
		super(name);
	}
}
