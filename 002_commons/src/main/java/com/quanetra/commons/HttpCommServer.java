/*
 * Extends CommServer with an HTTP contract: protocol names, attribute key constants, and
 * operations to serve, set attributes, check startup and register servlet classes.
 */
package com.quanetra.commons;

public interface HttpCommServer extends CommServer
{
    // constants
    String PROTOCOL_HTTP  = "http";
    String PROTOCOL_HTTPS = "https";

    String DIRECT_SERVER  = "directServer";
    String MESSAGE_ROUTER = "messageRouter";
    String ID_MANAGER     = "idManager";
    String CORE_CONFIG    = "coreConfig";

    void   serve                           ();   // specialized interface for HTTP  

    void setAttribute                   ( String aKey, Object value );
    boolean isStarted();

    void addServlet(Class servletClazz, String servletClazzName);
}
