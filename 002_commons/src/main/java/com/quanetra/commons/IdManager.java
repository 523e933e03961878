package com.quanetra.commons;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Provides unique id validation and generation.
 */
public class IdManager {
    /**
     * Maps each ClientId namespace to the next sequence number to hand out. The counter is shared
     * by all types in that namespace and relies on IdBase equals and hashCode.
     */
    private final Map nextNumberMap = new HashMap();
    private final Object MAPS_LOCK = new Object();
    static private IdManager INSTANCE;

    public static synchronized IdManager getInstance() {
        if( INSTANCE == null )
            INSTANCE = new IdManager();
        return INSTANCE;
    }

    private IdManager() {
    }

    /** Validate the id, generating one if necessary
     * <p>If id == null then an id will be generated in the clientId namespace
     * from the type name and the next sequence number. Otherwise, if the
     * object name begins with the type name followed by a number, the
     * sequence counter is moved past that number.
     * <p>It is assumed that all type names do not begin or end in a digit.
     *
     * @param clientId namespace of the id
     * @param id if non-null then this id is checked
     * @param type This string must prefix any sequence number
     * @return the same id, or a generated id
     */
    public ObjectId validateId( ClientId clientId, ObjectId id, String type )
    throws IOException {
        int ii;
        String objectId;

        if( type == null ) throw new IOException( "Type required to generate id." );
        // Types must not start or end with a digit so that the numeric suffix splits off cleanly.
        // An empty type fails here when assertions are enabled.
        assert( ! Character.isDigit( type.charAt(0)));
        assert( ! Character.isDigit( type.charAt(type.length()-1)) );

        // Generating and observing share one lock so two callers cannot hand out the same number.
        synchronized( MAPS_LOCK ) {
            // Numbers start at 0: type "ui" yields "ui0", then "ui1", and so on within the
            // namespace.
            if( id == null ) {
                Integer last = (Integer)nextNumberMap.get(clientId);
                Integer next;
                if( last == null ) {
                    ii = 0;         // start at 0 if this is the first time for this prefix
                    next = new Integer( 1 );
                } else {
                    ii = last.intValue();
                    next = new Integer( ii+1 );
                }
                nextNumberMap.put( clientId, next );
                id = new ObjectId( clientId, type+Integer.toString(ii) );
            } else {
                // check if the id is reasonable
                objectId = id.getObject();
                // Moves the counter past an observed number. With the counter at 3, "ui7" sets it
                // to 8, while "ui2" leaves it unchanged.
                if( objectId.startsWith( type )) {
                    String strNum = objectId.substring( type.length() );
                    try {
                        // An object equal to the type has an empty suffix, which fails to parse
                        // and is ignored.
                        ii = Integer.parseInt( strNum );
                        Integer next = (Integer)nextNumberMap.get(clientId);
                        if( next==null || ii >= next.intValue() ) {
                            nextNumberMap.put( clientId, new Integer( ii+1 ));
                        }
                    } catch( NumberFormatException e ) {
                        // nop -- not a generated id
                    }
                }
            }
        }
        return id;
    }

}
