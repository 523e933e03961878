package com.torvilor.serialnumber;

import com.quanetra.commons.ClientPipe;
import com.quanetra.commons.CoreService;
import com.quanetra.commons.Fcml;
import com.quanetra.commons.Logger;
import com.quanetra.commons.LoggerFactory;
import com.quanetra.commons.Message;
import com.quanetra.commons.PluginCoreClient;

import java.io.IOException;

import org.osgi.framework.BundleContext;

/**
 * SerialNumberBaseService is the FCML service implementation.
 */

public class SerialNumberBaseService extends PluginCoreClient 
{
    /** OSGI bundle context - for getting to other services dynamically */
    protected static BundleContext bundleContext = null;

    /** logging instance */
    protected final Logger logger = LoggerFactory.getLogger(SerialNumberBaseService.class);

    //-----------------------------------------------------------------------

    /** identifier for this service */
    public static final String SERVICE_NAME = "serialnumber";
    /**
     * The service registers as an agent.
     */
    public static final String SERVICE_TYPE = CoreService.Type.AGENT.toString();

    /** get the service name of this client */
    public String getServiceName() 
    {
        return SERVICE_NAME;
    }

    /** get the service type of this client */
    public String getServiceType() 
    {
        return SERVICE_TYPE;
    }

    /* ************************************************************************************************
     * handle incoming requests.
     * ************************************************************************************************
     */
    public void handleMessage(Message message) throws IOException {
        String to = message.getTo();
        // The branch is empty, so every message goes on to the manager, whatever its address.
        if ((to != null) && (to.startsWith(SERVICE_NAME)))
        {
            // there shouldn't be any message deliver to serialnumber domain
        }

        // use the client pipe to send all responses
        ClientPipe pipe = getClientPipe();
        // A fresh manager is built per message and processes it in its constructor. It does not
        // read bundleContext, so a null context before start() does not matter here.
        FcmlSerialNumberBase manager = new FcmlSerialNumberBase(message, pipe, bundleContext);
        
        // send the response to specific sender
        Fcml response = manager.getResponse();
         // A request can produce no direct response, hence the null check.
         if (response != null) { pipe.sendMessage(response); }

        // send any broadcast responses for registered tags
        Fcml bcastMessage = manager.getBroadcastResponse();
         // The broadcast is sent after the direct response.
         if (bcastMessage != null) {pipe.sendMessage(bcastMessage); }
    }

    
    //--------------------------------------------------------------
    /** starts receiving requests while the service is running */
    public void run() {
        // Returns without receiving when the client is not running.
        if (! isRunning()) {
            return;
        }

        logger.info("********** SerialNumberBaseService run() is called ************");
        
        /* start listening for FCML requests and events */
        startReceiving();
    }
    
    //--------------------------------------------------------------
    /** Overide PluginCoreClient - This is the run time startup */
    public void start(BundleContext context) 
    {
        // The parent start runs first. The context is then stored in a static field shared by all
        // instances.
        super.start(context);

        this.bundleContext = context;
    }

    //--------------------------------------------------------------
    /** Overide PluginCoreClient - This is the run time shutdown */
    public void stop(BundleContext context) 
    {
        // bundleContext is not cleared and keeps the last context.
        super.stop(context);
    }

}
