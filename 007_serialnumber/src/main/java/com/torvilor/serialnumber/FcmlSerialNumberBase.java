package com.torvilor.serialnumber;

import com.quanetra.commons.ClientId;
import com.quanetra.commons.ClientPipe;
import com.quanetra.commons.FcmlExecutor;
import com.quanetra.commons.FluidObject;
import com.quanetra.commons.Logger;
import com.quanetra.commons.LoggerFactory;
import com.quanetra.commons.Message;
import com.quanetra.commons.MethodId;

import java.io.IOException;

import org.osgi.framework.BundleContext;

/**
 * FcmlSerialNumberBase - concrete FluidCloud manager for a serial number plugin.
 * 
 */
public class FcmlSerialNumberBase extends FcmlExecutor
{
    /** version string */
    protected String version = null;
    /** plugin identifer */
    protected ClientId myId;
    /** plugin pipe */
    protected ClientPipe pipe;

    /** logging instance */
    protected final Logger logger = LoggerFactory.getLogger(FcmlSerialNumberBase.class);

    //-----------------------------------------------------------------------

    /** object name used for the mode settings */
    protected static final String SYSTEM_OBJECT_MODE = "_mode";
    /** fixed serial number of this device, if any */
    protected static String serialNumber = null;

    protected static int debugCount = 0;

    //-----------------------------------------------------------------------

    /** FluidCloud GET requests received from consumers */
    @Override
    protected boolean handleGet(ClientId clientId, FluidObject request) 
    {
        // check if this is a basic "get" manager
        if (super.handleGet(clientId, request)) return true;
        
        MethodId requestId = request.getId();
        // The object part of the method id. Null selects the get-all path.
        String target = requestId.getObject();

        // Any request that names an object is answered as a serial number request, whatever the
        // object name.
        if ((requestId != null) && (target != null) )
        {
            // get the specific object
            handleGetSerialNumber(pipe, request);
        }
        else
        {
            // the default get handler
            handleGetAll(request);
        }
        
        // we have handled this request
        return true;
    }


    /**
     *  used by the derived class to handle get all
     *  @param request
     */
    protected void handleGetAll(FluidObject request) 
    {
        // Does nothing by default, so a get-all request adds no response here.
        return;
    }

    /**
     *  used by the derived class to answer a serial number request
     *  @param pipe
     *  @param request
     *  @return serial number
     */
    protected String handleGetSerialNumber(ClientPipe pipe, FluidObject request) 
    {
        // This class never assigns serialNumber, so this returns null unless a subclass overrides
        // the method.
        return serialNumber;
    }

    /**
     *  virtual function: used by the derived class to return one of its own serial numbers
     *  @param pipe
     *  @return serial number
     */
    protected String getSerialNumber(ClientPipe pipe) 
    {
        // Same field as above. Subclasses override this to supply their own value.
        return serialNumber;
    }

            
    //-----------------------------------------------------------------------


    /** 
     * Instantiates a Fluid & FCML manager for this plugin.
     * 
     * @throws IOException
     */
    public FcmlSerialNumberBase(Message message, ClientPipe pipe, BundleContext bundleContext)
        throws IOException
    {
        super(message);
        // myId and pipe must be set before process(), because process dispatches to handleGet,
        // which reads them.
        this.myId = pipe.getId();
        this.pipe = pipe;
        // Handles the whole request here, so getResponse() is ready as soon as construction
        // returns.
        process(myId);
    }

}
