/*
 * Identifies an object by the client that holds it plus an object name, and renders it as a dotted
 * string. getObjectString and toString need the object name, hashCode needs both parts, and equals
 * compares both parts, treating two nulls as equal.
 */
package com.quanetra.commons;

public class ObjectId  {
    private ClientId client = null;

    private String object = null;

    public String getObjectString() {
        if (object == null) {
            throw new IllegalArgumentException("Cannot print ambiguous ObjectId");
        }
        StringBuffer str = new StringBuffer();

        // Builds "domain.client.object". The client is left out when the client part is null, and
        // the domain is also left out unless a client is present. For example, domain "home",
        // client "hub" and object "lamp" give "home.hub.lamp".
        String domain = getDomain();
        String client = getClient();
        if (domain != null && client != null) {
            str.append(domain).append('.');
        }
        if (client != null) {
            str.append(client).append('.');
        }
        str.append(object);
        return str.toString();
    }

    public String toString() {
        // Appends the "is" method, so the example above prints as "home.hub.lamp.is".
        return getObjectString() + '.' + "is";
    }
    
    public int hashCode() {
        int hashCode = 0;
        if (object != null && client != null) {
            // Mixes the same two fields that equals compares, using the usual factor of 31, so
            // equal ids hash alike.
            hashCode = client.hashCode() * 31 + object.hashCode();
        } else {
            throw new IllegalArgumentException("Attempt to hash on incomplete ClientId: " + this);
        }

        return hashCode;
    }

    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof ObjectId)) {
            return false;
        }
        ObjectId o = (ObjectId)other;
        if (client == null) {
            if (o.client != null) {
                return false;
            }
        } else if (o.client == null || !client.equals(o.client)) {
            return false;
        }
        if (object == null) {
            if (o.object != null) {
                return false;
            }
        } else if (o.object == null || !object.equals(o.object)) {
            return false;
        }
        return true;
    }

    public ClientId getClientId() {
        return client;
    }

    public String getObject() {
        return object;
    }

    public String getDomain() {
        return client == null ? null : client.getDomain();
    }

    public String getClient() {
        return client == null ? null : client.getClient();
    }

    /**
     * Changing the client changes hashCode and equals, so an id in use as a map key should not be
     * given a new client.
     */
    public void setClientId(ClientId clientId) {
        client = clientId;
    }

    public MethodId getMethodId() {
        // Names the "is_all" method on this object.
        return new MethodId(this, "is_all");
    }

    public ObjectId (ClientId clientId, String object) {
        this.client = clientId;
        this.object = object;
    }
}
