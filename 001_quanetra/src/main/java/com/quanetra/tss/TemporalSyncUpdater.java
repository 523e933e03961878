/*
 * Builds "time" snapshot objects from the shared TemporalSyncTime and sends one over the pipe each
 * new clock minute. update() is meant to be polled often. It compares the current minute count
 * with the one last sent. The constructor starts that count at the current minute, so the first
 * message waits for the next minute boundary. getTimeNode is also used to answer direct get
 * requests.
 */
package com.quanetra.tss;

import com.quanetra.commons.ClientId;
import com.quanetra.commons.Fcml;
import com.quanetra.commons.FluidObject;
import com.quanetra.commons.MethodId;
import com.quanetra.commons.ObjectId;
import com.quanetra.commons.Pipe;

/**
 * The updator class makes an updated time node to be published on the network.
 * 
 */
public class TemporalSyncUpdater {
    private static final String ATTRIBUTE_DATE      = "date";
    private static final String ATTRIBUTE_TIME_ZONE = "time_zone";
    private static final String ATTRIBUTE_DAY       = "day";
    private static final String ATTRIBUTE_MORN_AFT_EVE_NIGHT = "maen";
    private static final String ATTRIBUTE_HOUR      = "hour";
    private static final String ATTRIBUTE_MINUTE    = "minute";
    private static final String ATTRIBUTE_EVENT     = "event";

    private static final long ONE_MINUTE = 60 /*Seconds*/ * 1000; 
    
    /**
     * Minutes since the epoch at the last send, or at construction.
     */
    private long time; 
    private Pipe pipe;
    private TemporalSyncTime temporalSyncTime;
    
    /**
     * Only a sender and the type "time" are set; no recipient is set.
     */
    private void sendTimeUpdate() {
        Fcml fcml = new Fcml();
        fcml.setFrom(pipe.getId());        
        fcml.addChild(getTimeNode(pipe.getId()));
        fcml.setType("time");
        pipe.sendMessage(fcml);
    }
    
    public FluidObject getTimeNode(ClientId id) {
        FluidObject object = new FluidObject(new MethodId(new ObjectId(id, "time"), "is"));
        object.putAttribute("type", "time");

        // Refreshes the calendar, and sunrise and sunset when valid, so the attributes below
        // describe the current minute.
        temporalSyncTime.update();
        object.putAttribute(ATTRIBUTE_DATE, temporalSyncTime.getDate());
        
        String time = temporalSyncTime.getTime(); 
        object.putAttribute("time", time);
        // The time string is four characters "HHmm"; for example, "0712" gives hour "07" and
        // minute "12".
        object.putAttribute(ATTRIBUTE_HOUR,   time.substring(0, 2));
        object.putAttribute(ATTRIBUTE_MINUTE, time.substring(2, 4));
        object.putAttribute(ATTRIBUTE_TIME_ZONE, temporalSyncTime.getTimeZoneID());
        object.putAttribute(ATTRIBUTE_DAY, temporalSyncTime.getDay());
        object.putAttribute(ATTRIBUTE_MORN_AFT_EVE_NIGHT, temporalSyncTime.getMaen());
        String event = temporalSyncTime.getEvent();
        // The event is null when no coordinates are set, so the attribute is left out. It is "" in
        // minutes with no sunrise or sunset.
        if (event != null) {
            object.putAttribute(ATTRIBUTE_EVENT, event);
        }
        return object;
    }
    
    public void update() {
        long currentMinute = System.currentTimeMillis() / ONE_MINUTE;
        // If polling stalls for several minutes, only one message is sent when it resumes.
        if (currentMinute != time) {
            sendTimeUpdate();
            time = currentMinute;
        }
    }
    
    /**
     * Create an updater object.
     */
    public TemporalSyncUpdater(Pipe pipe, TemporalSyncTime temporalSyncTime) {
        this.pipe = pipe;
        this.temporalSyncTime = temporalSyncTime;
        time = System.currentTimeMillis() / ONE_MINUTE;
    }

}
