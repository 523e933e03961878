package com.quanetra.commons;

import java.io.IOException;
import java.io.StringReader;

public abstract class Message extends XmlNode {

    /**
     * get the to tag
     *
     * @return
     */
    public String getTo() {
        return getAttributeValue("to");
    }

    /**
     * get the from tag
     *
     * @return
     */
    public String getFrom() {
        return getAttributeValue("from");
    }

    /**
     * get the type tag
     *
     * @return
     */
    public String getType() {
        return getAttributeValue("type");
    }

    /**
     * check if we are a broadcast cause we have no destination
     *
     * @return
     */
    public boolean isBroadcast() {
        // A message without a "to" attribute is treated as a broadcast.
        return getTo() == null;
    }

    /**
     * create a message from an incoming xml string
     *
     * @param incomingXml The incoming XML
     */
    public static Message createMessage(String incomingXml) throws IOException {
        // The subclass is chosen by the first tag alone: fcml, init or authenticate. Any other tag
        // raises IOException carrying the whole input. The reader is handed on after one next(),
        // positioned on that tag.
        StringReader reader = null;

        try {
            // Get the xml reader
            reader = new StringReader(incomingXml);
            XmlReader xmlReader = new XmlReader(reader);
            xmlReader.next();

            // Get the name of the first tag
            String tag = xmlReader.getName();

            // Create a message based on the first tag
            if ("fcml".equals(tag))
                return new Fcml(xmlReader);
            else if ("init".equals(tag))
                return new InitMessage(xmlReader);
            else if ("authenticate".equals(tag))
                return new AuthenticateMessage(xmlReader);
            else
                throw new IOException("Invalid message: " + incomingXml);
        } finally {
            if (reader != null) {
                reader.close();
            }
        }
    }

    @Override
    protected Class getChildNodeType() {
        // Child nodes of every message are typed as FluidObject.
        return FluidObject.class;
    }

    /**
     * ctor to create from a incoming xml string
     *
     * @param xml The incoming XML
     */
    protected Message(String xml) throws IOException {
        super(xml);
    }

    /**
     * construct from XML reader
     */
    protected Message(XmlReader xmlReader)
            throws IOException {
        super(xmlReader);
    }

    /**
     * constructs an empty request
     */
    public Message() {
        super();
    }
}
