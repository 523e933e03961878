package com.quanetra.commons;

/**
 * An id of up to four dot-separated parts, domain.client.object.fourth, counted from the right
 * as in IdBase. Empty parts become null. Domain and client are kept as one live ClientId.
 */
public abstract class FourPartId {

    protected String fourthPart = null;

    private ClientId clientId = null;

    private String object = null;

    public void setFourthPart(String fourth) {
        fourthPart = fourth;
    }

    public String getDomain() {
        return clientId == null ? null : clientId.getDomain();
    }

    public String getClient() {
        return clientId == null ? null : clientId.getClient();
    }

    public String getObject() {
        return object;
    }

    /**
     * The stored client id itself, so changing it changes this id; null without domain and client.
     */
    public ClientId getClientId() {
        return getDomain() == null && getClient() == null ? null : clientId;
    }

    public void setClientId(ClientId id) {
        clientId = id == null ? null : new ClientId(id.getDomain(), id.getClient());
    }

    /**
     * A new ObjectId, or null when there is no object part.
     */
    public ObjectId getObjectId() {
        return object == null ? null : new ObjectId(getClientId(), object);
    }

    /**
     * True for a request to execute: no client given, or my client (and my domain if given).
     */
    public boolean isForMe(ClientId me) {
        return getClient() == null || (getClient().equals(me.getClient())
                && (getDomain() == null || getDomain().equals(me.getDomain())));
    }

    public String toString() {
        // The domain is printed only with a client, as in ObjectId.getObjectString.
        String[] p = { getClient() == null ? null : getDomain(), getClient(), object, fourthPart };
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < p.length; i++) {
            if (p[i] != null) {
                if (sb.length() > 0)
                    sb.append('.');
                sb.append(p[i]);
            }
        }
        return sb.toString();
    }

    public boolean equals(Object obj) {
        if (obj == null || getClass() != obj.getClass())
            return false;
        FourPartId o = (FourPartId) obj;
        return same(getDomain(), o.getDomain()) && same(getClient(), o.getClient())
                && same(object, o.object) && same(fourthPart, o.fourthPart);
    }

    private static boolean same(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public int hashCode() {
        // Not cached: the client id is live.
        return toString().hashCode();
    }

    protected FourPartId(ObjectId base, String fourth) {
        if (base != null) {
            setClientId(base.getClientId());
            object = base.getObject();
        }
        fourthPart = fourth;
    }

    protected FourPartId(String id) {
        // Split from the right; surplus leading parts stay in the domain.
        String[] p = new String[4];
        String rest = id;
        for (int i = 3; i > 0 && rest != null; i--) {
            int dot = rest.lastIndexOf('.');
            p[i] = rest.substring(dot + 1);
            rest = dot < 0 ? null : rest.substring(0, dot);
        }
        p[0] = rest;
        for (int i = 0; i < p.length; i++) {
            if ("".equals(p[i]))
                p[i] = null;
        }
        if (p[0] != null || p[1] != null)
            clientId = new ClientId(p[0], p[1]);
        object = p[2];
        fourthPart = p[3];
    }
}
