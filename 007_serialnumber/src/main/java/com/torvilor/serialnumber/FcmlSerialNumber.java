package com.torvilor.serialnumber;

import com.quanetra.commons.ClientPipe;
import com.quanetra.commons.FluidObject;
import com.quanetra.commons.IOUtils;
import com.quanetra.commons.Logger;
import com.quanetra.commons.LoggerFactory;
import com.quanetra.commons.Message;
import com.quanetra.commons.MethodId;

import java.io.IOException;

import org.osgi.framework.BundleContext;

/**
 * FcmlSerialNumber - concrete FluidCloud manager for a serial number plugin.
 * 
 */
public class FcmlSerialNumber extends FcmlSerialNumberBase
{
    /** logging instance */
    protected final Logger logger = LoggerFactory.getLogger(FcmlSerialNumber.class);

    /**
     * Assigned nowhere in this class; the constructor stores the pipe only in
     * FcmlSerialNumberBase's field of the same name.
     */
    protected ClientPipe pipe;

    /**
     * Static, so the count covers every manager instance. It is separate from
     * FcmlSerialNumberBase.debugCount.
     */
    protected static int debugCount = 0;

    //-----------------------------------------------------------------------

    /** fixed serial number of this device, if any */
    protected static String serialNumber = null;

    //-----------------------------------------------------------------------

    @Override
    protected String getSerialNumber(ClientPipe pipe) 
    {
        // A new manager is built per message, so this traces only the first two requests handled
        // since the class was loaded.
        if (++debugCount <= 2) System.out.println("TRACE: FcmlSerialNumber getSerialNumber");
        // Reads this class's own static cache. FcmlSerialNumberBase.serialNumber is a different
        // field.
        String updatedSN = FcmlSerialNumber.serialNumber;
        
        // If the command output is shorter than 8 characters, substring throws and the catch below
        // handles it.
        try
        {
            // An empty cached value counts as unknown, so the boot info is read again.
            if ( (null == updatedSN) || (updatedSN.equals("")) )
            {
                updatedSN = IOUtils.getCommandOutput("grep serial /proc/sys/dev/boot/info");
                
                // skip the leading label of the boot info line and keep the value
                updatedSN = updatedSN.substring(8);
                // Only the trimmed value is cached. Once it is set, later calls skip the shell
                // command.
                updatedSN = updatedSN.trim();
                FcmlSerialNumber.serialNumber = updatedSN;
                
            }
            
            if ((debugCount <= 2) || (null == updatedSN)) System.out.println("TRACE: FcmlSerialNumber SN='" + updatedSN + "'");
            
        }
        catch (Throwable e)
        {
            // the serial number could not be read; publish what is known
            if (FcmlSerialNumber.serialNumber != null)
            {
                // Guarded because System.setProperty rejects a null value.
                System.setProperty("serial_number", FcmlSerialNumber.serialNumber);
            }
            // This may be the cached value, the raw command output when substring failed, or null.
            return updatedSN;
        }
        
        // Always non-null here: it was either already cached or assigned just above.
        System.setProperty("serial_number", FcmlSerialNumber.serialNumber);
        return updatedSN;
    }


    @Override
    protected String handleGetSerialNumber(ClientPipe pipe, FluidObject request) 
    {
        // Called only to fill the static cache; its return value is not used.
        getSerialNumber(pipe);
        String select = request.getAttributeValue("select");
        
        // update the runtime selection respond
        FluidObject setting = new FluidObject(new MethodId(myId.getDomain() + "." + myId.getClient() + "." + SYSTEM_OBJECT_MODE + "." + "is"));
        // When the read failed, the response carries no serial_number attribute.
        if (FcmlSerialNumber.serialNumber != null) 
        {
            setting.putAttribute("serial_number", FcmlSerialNumber.serialNumber);
        }
        
        // respond with all the settings related to this object
        applySelectAndRespond(myId, select, setting, request);
        
        // Null if the serial number could not be read.
        return FcmlSerialNumber.serialNumber;
    }

    //-----------------------------------------------------------------------

    /** 
     * Instantiates a Fluid & FCML manager for this plugin.
     * 
     * @throws IOException
     */
    public FcmlSerialNumber(Message message, ClientPipe pipe, BundleContext bundleContext)
        throws IOException
    {
        // The request is processed inside this call, so the overrides above run before this
        // class's own field initializers, such as logger.
        super(message, pipe, bundleContext);
    }

}
