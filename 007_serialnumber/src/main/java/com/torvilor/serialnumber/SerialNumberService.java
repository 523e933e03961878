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
 * SerialNumberService is the FCML service implementation for producing
 * the serial number of the system. 
 */
public class SerialNumberService extends PluginCoreClient 
{
    /** OSGI bundle context - for getting to other services dynamically */
    protected static BundleContext bundleContext = null;

    //-----------------------------------------------------------------------

    /** identifier for this service */
    public static final String SERVICE_NAME = "serialnumber";
    public static final String SERVICE_TYPE = CoreService.Type.AGENT.toString();

    /** serial number service logging instance */
    protected final Logger logger = LoggerFactory.getLogger(SerialNumberService.class);

    //-----------------------------------------------------------------------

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
    public void handleMessage(Message message) throws IOException 
    {
        String to = message.getTo();
        // The branch is empty, so every message is processed below, whatever its address.
        if ((to != null) && (to.startsWith(SERVICE_NAME)))
        {
            // there shouldn't be any message deliver to serialnumber domain
        }

        // use the client pipe to send all responses
        ClientPipe pipe = getClientPipe();
        // Managers are per message, but the serial number cache is static. The boot info is read
        // only until one read succeeds.
        FcmlSerialNumber manager = new FcmlSerialNumber(message, pipe, bundleContext);
        
        // send the response to specific sender
        Fcml response = manager.getResponse();
         // Sent only when the request produced a direct response.
         if (response != null) { pipe.sendMessage(response); }

        // send any broadcast responses for registered tags
        Fcml bcastMessage = manager.getBroadcastResponse();
         // The broadcast for registered tags is sent after the direct response.
         if (bcastMessage != null) {pipe.sendMessage(bcastMessage); }
    }

    //--------------------------------------------------------------
    /** starts receiving requests while the service is running */
    public void run() 
    {
        // No receiving is started unless the client is running.
        if (! isRunning()) { return; }

        // Logged once per run() call that gets past the running check.
        logger.info("********** SerialNumberService run() is called ************");
        
        /* start listening for FCML requests and events */
        startReceiving();
    }
    
    //--------------------------------------------------------------
    /** Overide PluginCoreClient - This is the run time startup */
    public void start(BundleContext context) 
    {
        // The parent start runs before the context is stored.
        super.start(context);

        // Static and shared by every instance. The manager constructor does not use it.
        SerialNumberService.bundleContext = context;
    }

    //--------------------------------------------------------------
    /** Overide PluginCoreClient - This is the run time shutdown */
    public void stop(BundleContext context) 
    {
        // The stored context is left as it was.
        super.stop(context);
    }

}
