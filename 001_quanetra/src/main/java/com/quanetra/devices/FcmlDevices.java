/*
 * Interprets one incoming message for the devices agent and changes the state that DevicesService
 * keeps between messages. The constructor borrows the parent's driver set and device map and then
 * calls process, after every field is set. Driver announcements from the router add or remove
 * driver ids. is_all and is_new from a known driver with an accepted type store the device and
 * update live searches, and is_deleted removes it. A search request opens a paged result set, and
 * a set request moves that result set's start.
 */
package com.quanetra.devices;

import com.quanetra.commons.ClientId;
import com.quanetra.commons.ClientPipe;
import com.quanetra.commons.Fcml;
import com.quanetra.commons.FcmlExecutor;
import com.quanetra.commons.FluidObject;
import com.quanetra.commons.FluidSearchObject;
import com.quanetra.commons.IOUtils;
import com.quanetra.commons.IdManager;
import com.quanetra.commons.Message;
import com.quanetra.commons.MethodId;
import com.quanetra.commons.ObjectId;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

public class FcmlDevices extends FcmlExecutor
{
    private ClientPipe pipe = null;
    /**
     * Same instances as the parent's, so changes made while handling one message persist for later
     * ones.
     */
    private Set driverSet;
    private Map deviceMap;
    private DevicesService parent;

    protected void handleIsAll(FluidObject fo)
    {
        // Driver announcements from the router are consumed here and are never stored as devices.
        if (handleRouterMessage(fo)) return;

        String driver = fo.getId().getClient();
        String type = fo.getAttributeValue("type");
 
        // Only devices from drivers the router has already announced, and of a type accepted by
        // isTypeValid, are stored; other reports are ignored silently.
        if (driverSet.contains(driver) && isTypeValid(type))
        {
            deviceMap.put(fo.getLogName(), fo);
            parent.addObjectToSearches(fo);
        }
    }
    
    protected void handleIsNew(FluidObject fo)
    {
        if (handleRouterMessage(fo)) return;

        String driver = fo.getId().getClient();
        String type = fo.getAttributeValue("type");
 
        // Same rule as handleIsAll: a newly created device is stored and offered to every live
        // search.
        if (driverSet.contains(driver) && isTypeValid(type))
        {
            deviceMap.put(fo.getLogName(), fo);
            parent.addObjectToSearches(fo);
        }
    }

    public void handleSet(FluidObject fo)
    {
        // The request names an existing search by the object part of its id; a set that matches no
        // search is ignored.
        FluidSearchObject fso = parent.getSearchObject(fo.getId().getObject());
        if (fso != null)
        {
            int start = 1;

            try
            {
                // start counts from 1. For example, start=5 sets index 4, while 0 or a negative
                // value is raised to 1 and gives index 0. A non-numeric value keeps 1.
                start = Integer.parseInt(fo.getAttributeValue("start"));
            }
            catch (NumberFormatException ex)
            {
                // not set - default is good
            }
            
            if (start < 1)
            {
                start = 1;
            }
            
            fso.setCurrentIndex(start-1);
            
            // Paging replies go out as is_all, while the first reply built in handleSearch uses
            // is_new.
            fso.getId().setMethod("is_all");
            fso.sendResultSet(pipe);
        }
    }
    
    public void handleSearch(ClientId id, FluidObject fo)
    {
        // Only a search with no object id opens a new result set.
        if (fo.getId().getObject() == null)
        {
            try
            {
                // get the params
                String query = fo.getAttributeValue("path");
                String limit = fo.getAttributeValue("limit");
                String order = fo.getAttributeValue("order");
                String token = fo.getAttributeValue("result");
                String start = fo.getAttributeValue("start");
                   
                if (query == null)
                {
                    query = "*";
                }
                if (order == null)
                {
                    order = "";
                }
                    
                // Without a result token no search is created and nothing is added to the
                // response.
                if (token != null)
                {
                    ObjectId ordId = new ObjectId(pipe.getId(), token);
                    // The requester's token becomes the result-set id through IdManager before the
                    // search uses it.
                    ObjectId resultSetId = IdManager.getInstance().validateId(id, ordId, "o");
                    // Each page holds 1000 results unless limit parses as a number.
                    int count = 1000;
                    try
                    {
                        if (limit != null)
                        {
                            count = Integer.parseInt(limit);
                        }
                    }
                    catch (NumberFormatException ex)
                    {
                    }
                    FluidSearchObject fso;
                    ArrayList basis = new ArrayList();
                    // The query may arrive with &apos; escapes, which are turned back into quotes
                    // before matching.
                    query = IOUtils.replaceString(query, "&apos;", "'");
                    basis.addAll(deviceMap.values());
                    int startNum = 0;
                    if (start != null)
                    {
                        try
                        {
                            startNum = Integer.parseInt(start);
                            // A 1-based start is made 0-based, so start=3 gives 2; 0 or a negative
                            // value is left unchanged.
                            if (startNum > 0)
                            {
                                startNum--;
                            }
                        }
                        catch (NumberFormatException ex)
                        {
                        }
                    }
                    fso = new FluidSearchObject(new MethodId(resultSetId, "is_new"), query, order, startNum, count, getFrom().toString(), basis);
                    // Every current device is checked once so the new search starts with its
                    // matches; later changes reach it through the parent.
                    Object[] os = deviceMap.values().toArray();
                    for (int i=0; i<os.length; i++)
                    {
                        FluidObject o = (FluidObject)os[i];
                        fso.checkObject(o);
                    }
                    // Registered before the response is added, so device changes after this
                    // message also update the search.
                    parent.addSearchObject(fso);
                    addToResponse(id, fso);
                }
            }
            catch (IOException e)
            {
                // do nothing yet
            }
        }
    }
    
    private boolean isTypeValid(String type)
    {
        // Null, or any string outside these fourteen exact, case-sensitive names, is rejected.
        if (type == null) return false;
        
        if (type.equals("dimmer") ||
            type.equals("switch") ||
            type.equals("thermostat") ||
            type.equals("camera") ||
            type.equals("binary_sensor") ||
            type.equals("motion_sensor") ||
            type.equals("keypad") ||
            type.equals("shade") ||
            type.equals("fan") ||
            type.equals("scene_controller") ||
            type.equals("camera_motion_sensor") ||
            type.equals("sound_sensor") ||
            type.equals("meter") ||
            type.equals("door_lock"))
        {
            return true;
        }
        
        return false;
    }
    
    protected void handleIsDeleted(FluidObject fo)
    {
        if (handleRouterMessage(fo)) return;

        // Deletion does not check the driver set. Removing a log name that is absent leaves the
        // map unchanged, but the searches are still told.
        deviceMap.remove(fo.getLogName());
        parent.removeObjectFromSearches(fo);
    }
    
    protected boolean handleRouterMessage(FluidObject fo)
    {
        // The router reports a driver as an object of type driver, with the driver id as the
        // object part.
        if ("router".equals(fo.getId().getClient()) && "driver".equals(fo.getAttributeValue("type")))
        {
            String driverId = fo.getId().getObject();
            String method = fo.getId().getMethod();
            
            if ("is_all".equals(method) || "is_new".equals(method))
            {
                // The get is sent only the first time a driver id is seen, so a repeated
                // announcement does not ask that driver again.
                if (!driverSet.contains(driverId))
                {
                    driverSet.add(driverId);

                    // Send a get message to the new driver
                    Fcml fml = new Fcml();
                    fml.setFrom(pipe.getId());
                    fml.setTo(new ClientId(pipe.getId().getDomain(), driverId));
                    FluidObject request = new FluidObject(new MethodId("get"));
                    fml.addChild(request);
                    pipe.sendMessage(fml);
                }
            }
            else if ("is_deleted".equals(method))
            {
                if (driverSet.contains(driverId))
                {
                    driverSet.remove(driverId);
                }
            }            
            
            // Any router driver message counts as handled, whatever its method.
            return true;
        }
        return false;
    }
    
    public FcmlDevices(ClientPipe pipe, DevicesService parent, Message msg) throws IOException
    {
        super(msg);
        
        this.pipe = pipe;
        this.parent = parent;
        
        driverSet = parent.getDrivers();
        deviceMap = parent.getDevices();
        
        // Runs last so the pipe, the parent and the shared collections are in place for the
        // handlers.
        process(pipe.getId());
    }        
}
