package com.quanetra.commons;

import java.io.IOException;

/**
 * The exchange being opened between a client and server.
 *
 * This is typically the first message on an exchange.
 * The clientId is generated if not provided.
 */
public class InitMessage extends Message {
    private static final String INIT = "init";
    public static final String TAG_INIT = INIT;
    private static final String ATTRIBUTE_GATEWAY = "gateway";
    public static final String ATTRIBUTE_DOMAIN = "domain";
    public static final String TYPE_AGENT = "agent";
    public static final String TYPE_DRIVER = "driver";
    public static final String TYPE_GATEWAY = "gateway";
    public static final String TYPE_STORE = "store";
    public static final String TYPE_UI = "ui";

    //
    // Fields
    //
    private String clientId; // groups a bundle of exchanges

    //
    // Properties
    //

    /**
     * Return the clientId for this connection.
     */
    public String getClientId() {
        // Generated lazily with a null namespace, so every generated clientId shares one counter
        // across types, e.g. "ui0" and then "agent1". getType never returns null, so validateId
        // does not throw here.
        if( clientId == null ) {
            try {
                ObjectId id = IdManager.getInstance().validateId( null, null, getType() );
                // The generated id is kept only in this field; the "name" attribute stays unset,
                // so getId still sees no name.
                clientId = id.getObject();
            } catch( IOException e ) {
                // should never happen
            }
        }
        return clientId;
    }

    /**
     * Return the type of client for this connection.
     * Defaults to "ui".
     */
    public String getType() {
        String type = getAttributeValue( "type" );
        // A missing type attribute defaults to "ui".
        return type != null ? type : TYPE_UI;
    }

    //
    // Parent overrides
    //
    protected void parse( XmlReader reader ) throws IOException {
        // The reader must be positioned on an init tag before the generic parse runs.
        if( !INIT.equals( reader.getName() ))
            throw new IOException( "Invalid init." );
        super.parse( reader );
    }

    public String getName() {
        return INIT;
    }

    public String getObjectName() {
        return getName();
    }

    public ClientId getId() {
        // Either part may be null when the matching attribute is absent.
        return new ClientId( getAttributeValue( ATTRIBUTE_DOMAIN ),
                             getAttributeValue( "name" ));
    }

    //
    // Initializers
    //

    /** Used to open an exchange to a server.
     *
     * @param type the client type
     * @param clientId the client id (may be missing)
     */
    public InitMessage( String type, String clientId ) {
        putAttribute( "type", type );
        // Gateway clients also carry gateway="true".
        if( TYPE_GATEWAY.equals( type ))
            putAttribute( ATTRIBUTE_GATEWAY, "true" );
        if( clientId != null ) {
            putAttribute( "name", clientId );
            this.clientId = clientId;
        }
    }

    /** Set from incoming message data. */
    public InitMessage( XmlReader reader ) throws IOException {
        super( reader );
        // As with the String constructor, a supplied name is the clientId.
        clientId = getAttributeValue( "name" );
    }

    /** Create from string -- must be an init tag */
    public InitMessage( String xml ) throws IOException {
        super( xml );
        // This constructor copies the "name" attribute into clientId, so getClientId returns it
        // instead of generating one.
        String id = getAttributeValue( "name" );
        if( id != null )
            clientId = id;
    }

    public InitMessage() {
    }

}
