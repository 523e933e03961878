/*
 * Holds a dotted id split into at most four parts and reads them from the right: the method is
 * last, then the object and the client, and a domain only when all four parts exist. The string
 * constructor splits and checks the id, then turns empty parts into null. Equals and hashCode
 * compare the parts in order, and a null part matches only a null part.
 */
package com.quanetra.commons;

import java.io.IOException;

public abstract class IdBase {
    public static final String ID_SEP = ".";

    /**
     * Set by the string constructor; the no-arg constructor leaves it null, so a subclass must
     * fill it before any getter runs.
     */
    protected String[] part = null;

    /** Return the client part of this id.
     *
     * @return a client id made of the domain and client, or null if both are missing
     * @throws IOException if the client id cannot be created
     */
    public ClientId getClientId() throws IOException {
        return getDomain()==null && getClient()==null ? null : new ClientId( getDomain(), getClient() );

    }

    public String getDomain() {
        // Example: "d.c.o.m" gives domain d, client c, object o and method m, while "c.o.m" has no
        // domain.
        return part.length == 4 ? part[0] : null;
    }
    public String getClient() {
        return part.length >= 3 ? part[part.length-3] : null;
    }
    public String getObject() {
        return part.length >= 2 ? part[part.length-2] : null;
    }
    public String getMethod() {
        return part[part.length-1];
    }

    protected void replaceEmptyStringsWithNull() {
        // Empty parts (e.g. a missing domain/client) become null
        for( int ii=0; ii<part.length; ii++ ) {
            if( "".equals(part[ii] ))
                part[ii] = null;
        }
    }

    private static int arrayHashCode( Object[] list ) {
        if (list == null) return 0;
        int result = 1;
        for (int ii=0; ii<list.length; ii++) {
            Object element = list[ii];
            // Uses the same 31-multiplier scheme as java.util.Arrays.hashCode, so ids that are
            // equal always get equal hashes.
            result = 31 * result + (element == null ? 0 : element.hashCode());
        }
        return result;
    }

    public int hashCode() {
        return arrayHashCode(part);
    }

    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        IdBase other = (IdBase)obj;
        if( part.length != other.part.length ) return false;
        for( int ii=0; ii<part.length; ii++ ) {
            if( part[ii]==null ) {
                if( other.part[ii] != null )
                    return false;
            } else if( ! part[ii].equals( other.part[ii] )) {
                return false;
            }
        }
        return true;
    }


    public IdBase() {
    }

    public IdBase( String id ) throws IOException {
        if( id != null )
            part = IOUtils.splitString( id, ID_SEP );
        // A null id, or one with more than four parts such as "a.b.c.d.e", is rejected.
        if( id == null || part.length > 4 )
            throw new IOException( "Invalid id: "+id );
        replaceEmptyStringsWithNull();
    }


}
