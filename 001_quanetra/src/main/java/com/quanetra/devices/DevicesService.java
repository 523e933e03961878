/*
 * Runs as an agent that keeps a registry of drivers and their devices, plus a set of live searches
 * over those devices. On start it creates the shared collections and sends a get to the router of
 * its own domain. Each incoming message goes to a new FcmlDevices, which borrows the driver set
 * and device map from here. It reports added or removed devices back through addObjectToSearches
 * and removeObjectFromSearches. Any response it builds is sent back on the same pipe.
 */
package com.quanetra.devices;

import com.quanetra.commons.CoreClient;
import com.quanetra.commons.CoreService;
import com.quanetra.commons.Fcml;
import com.quanetra.commons.FluidObject;
import com.quanetra.commons.FluidSearchObject;
import com.quanetra.commons.Message;
import com.quanetra.commons.MethodId;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class DevicesService extends CoreClient
{
    public final static String SERVICE_NAME = "devices";
    public final static String SERVICE_TYPE = CoreService.Type.AGENT.toString();
    
    /**
     * Driver ids that the router has announced; FcmlDevices fills and empties this set through
     * getDrivers.
     */
    private Set driverSet;
    /**
     * Devices keyed by their log name, so a second report under the same log name replaces the
     * first.
     */
    private Map deviceMap;
    /**
     * Live searches keyed by the object part of their result-set id, the same key handleSet uses
     * to find a search to page.
     */
    private Map fsos;
    
    public DevicesService()
    {
    }
    
    public String getServiceName()
    {
        return SERVICE_NAME;
    }
    
    public String getServiceType()
    {
        return SERVICE_TYPE;
    }
    
    public Map getDevices()
    {
        return deviceMap;
    }
    
    public Set getDrivers()
    {
        return driverSet;
    }
    
    public void handleMessage(Message msg) throws IOException
    {
       // The FcmlDevices constructor processes the message at once; a null response means there is
       // nothing to answer.
       Fcml response = new FcmlDevices(pipe, this, msg).getResponse();
       if (response != null)
       {
            pipe.sendMessage(response);
       }
    }
    
    public void run()
    {
        if (isRunning())
        {
            // The collections are created here, before startReceiving, so the message handlers
            // that use them find them in place.
            driverSet = new HashSet();
            deviceMap = new HashMap();
            fsos = new HashMap();

            // send search for all drivers
            Fcml fml = new Fcml();
            fml.setFrom(pipe.getId());
            // A reply from the router is handled by FcmlDevices.handleRouterMessage, which sends
            // each newly seen driver its own get.
            fml.setTo("router@"+pipe.getId().getDomain());
            FluidObject fo = new FluidObject(new MethodId("get"));
            fml.addChild(fo);
            pipe.sendMessage(fml);

            startReceiving();
        }
    }
    
    public void addSearchObject(FluidSearchObject fso)
    {
        fsos.put(fso.getId().getObject(), fso);
    }
    
    public FluidSearchObject getSearchObject(String id)
    {
        return (FluidSearchObject)fsos.get(id);
    }
    
    public void addObjectToSearches(FluidObject fo)
    {
        // Each search is tested against the new device and, on a match, resends its result set.
        // Expired searches are dropped through the iterator in the same pass, which avoids a
        // ConcurrentModificationException. Searches are therefore only pruned when a device is
        // added or removed.
        Iterator iter = fsos.values().iterator();
        while (iter.hasNext())
        {
            FluidSearchObject fso = (FluidSearchObject)iter.next();
            
            if (fso.checkObject(fo))
            {
                fso.sendResultSet(pipe);
            }
            
            if (fso.isExpired())
            {
                iter.remove();
            }
        }
    }
    
    public void removeObjectFromSearches(FluidObject fo)
    {
        Iterator iter = fsos.values().iterator();
        while (iter.hasNext())
        {
            FluidSearchObject fso = (FluidSearchObject)iter.next();
            
            // Mirror of addObjectToSearches: a search resends only when deleteObject reports that
            // the device was part of it.
            if (fso.deleteObject(fo))
            {
                fso.sendResultSet(pipe);
            }
            
            if (fso.isExpired())
            {
                iter.remove();
            }
        }
    }
}
