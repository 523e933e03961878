package com.quanetra.commons;

/**
 * This class represents a method call (a method call is just a special attribute)
 * This class is identical to the four part id. It just gives access to the fourthPart
 * field through getter/setter
 *
 */
public class MethodId extends FourPartId {

    /**
     * get the method
     *
     * @return
     */
    public String getMethod() {
        // The method is stored as the fourth part of the id.
        return fourthPart;
    }

    /**
     * get the id of method.
     *
     * @return
     */
    public String getFullyQualifiedObjectID() {
        // Joins the first three parts and leaves out the method, e.g. domain "d", client "c",
        // object "o" give "d.c.o".
        return getDomain() + '.'
                + getClient() + '.' + getObject();
    }

    /**
     * set the method
     *
     * @param method
     */
    public void setMethod(String method) {
        this.setFourthPart(method);
    }

    /**
     * construct the method by another cloned id
     *
     * @param baseId
     * @param method
     */
    public MethodId(ObjectId baseId, String method) {
        super(baseId, method);
    }

    /**
     * construct from String id
     *
     * @param id
     */
    public MethodId(String id) {
        super(id);
    }
}
