/*
 * Answers one incoming message for the time service. The constructor stores the updater, the time
 * holder and the pipe, then calls the inherited process(id), which may call the handlers here. A
 * get of "time" returns a fresh time node with sunrise and sunset added. A get of "_time_zones"
 * returns the bundled zone list. A set of "_config" does not change the zone locally: it forwards
 * the new zone to "vns" in a locale.set message. Locale notices from "vns" then update the
 * coordinates, the saved properties and the zone, and recompute sunrise and sunset.
 */
package com.quanetra.tss;

import com.quanetra.commons.ClientId;
import com.quanetra.commons.ClientPipe;
import com.quanetra.commons.Fcml;
import com.quanetra.commons.FcmlExecutor;
import com.quanetra.commons.FluidObject;
import com.quanetra.commons.Message;
import com.quanetra.commons.MethodId;
import com.quanetra.core.CorePersistentConfig;

import java.io.IOException;

public class FcmlTSS extends FcmlExecutor {
    private static final String ATTRIBUTE_LONGITUDE   = "longitude";
    private static final String ATTRIBUTE_LATITUDE    = "latitude";
    private static final String ATTRIBUTE_TIME_ZONE   = "time_zone";
    private static final String ATTRIBUTE_TIME_ZONES  = "time_zones";
    public static final String LOCALE                = "locale";

    private static final String ATTRIBUTE_SUNRISE     = "sunrise";
    private static final String ATTRIBUTE_SUNSET      = "sunset";

    private TemporalSyncUpdater updater;
    private TemporalSyncTime time;
    private ClientPipe pipe;


    @Override
    protected boolean handleGet(ClientId sender, FluidObject object) {
        // The inherited handler gets the first chance at a get; if it answers, nothing below runs.
        if (super.handleGet(sender, object)) {
            return true;
        }
        
        // A get with no object name is reported as handled but adds nothing to the response.
        if (object.getId().getObject() == null) {
            return true;
        }
        
        if ("time".equals(object.getId().getObject())) {
            // getTimeNode refreshes the shared calendar before filling the node. Sunrise and
            // sunset are null while no valid coordinates are set.
            FluidObject timeNode = updater.getTimeNode(sender);
            timeNode.putAttribute(ATTRIBUTE_SUNRISE, time.getSunrise());
            timeNode.putAttribute(ATTRIBUTE_SUNSET, time.getSunset());
            // The request's "select" value is passed on along with the node that is the answer.
            applySelectAndRespond(sender,
                object.getAttributeValue("select"), timeNode, object);
        } else if ("_time_zones".equals(object.getId().getObject())) {
            // The zone file is read again on every request. An unreadable file gives null, so the
            // request gets no answer.
            FluidObject timezoneObject = TemporalSyncService.getTimezoneObject();
            if (timezoneObject != null) {               
                applySelectAndRespond(sender,
                    object.getAttributeValue("select"), timezoneObject, object);
            }
        }
        
        return true;
    }
    
    /*
     * Respond with the configuration data.
     */
    protected void handleConfig(ClientId sender, FluidObject object) {
        FluidObject configNode = getConfigNode(sender);
        // The zone is read from the system property; the zone held by the time object is not used.
        configNode.putAttribute(ATTRIBUTE_TIME_ZONE,
            System.getProperty("core.conf.timezone"));
        addToResponse(sender, configNode);
    }
    
    /**
     * Wraps a single key and value in a locale.set message addressed to "vns" and sends it at
     * once.
     */
    private void setAttribute(String key, String value) {
        Fcml fcml = new Fcml();
        fcml.setFrom(pipe.getId());
        fcml.setTo("vns");
        FluidObject object = new FluidObject(new MethodId("locale.set"));
        object.putAttribute("type", "locale");
        object.putAttribute(key, value);
        fcml.addChild(object);
        pipe.sendMessage(fcml);
    }
    
    /*
     * Set the configuration.
     * Forward a new time zone to the locale owner.
     */
    protected void handleSet(FluidObject object) {
        // Only "_config" is acted on, and only when it carries a time zone; any other set is
        // ignored.
        if ("_config".equals(object.getId().getObject())) {
            String timezone = object.getAttributeValue(ATTRIBUTE_TIME_ZONE);
            if (timezone != null) {
                setAttribute(ATTRIBUTE_TIME_ZONE, timezone);
            }
        }
    }

    protected void handleIs(FluidObject object) {
        handleMessage(object);
    }
    
    protected void handleIsNew(FluidObject object) {
        handleMessage(object);
    }
    
    protected void handleMessage(FluidObject object) {
        String objectName = object.getId().getObject();
        // Only "locale" objects whose client is "vns" are handled; anything else is dropped.
        if ("vns".equals(object.getId().getClient()) && LOCALE.equals(objectName)) {
            boolean update = false;
            // A change notice holds only the changed coordinate; the other is the one held.
            String longitudeValue = object.getAttributeValue(ATTRIBUTE_LONGITUDE);
            String latitudeValue = object.getAttributeValue(ATTRIBUTE_LATITUDE);
            // If the notice has no coordinate at all, the location step is skipped and only the
            // time zone is checked.
            if (longitudeValue != null || latitudeValue != null) {
                if (longitudeValue == null) {
                    longitudeValue = System.getProperty("core.conf.longitude");
                }
                if (latitudeValue == null) {
                    latitudeValue = System.getProperty("core.conf.latitude");
                }
                try {
                    // Both values are parsed before anything is stored, so a bad or missing value for
                    // either one leaves the location, the saved properties and the calculator unchanged.
                    double longitude = Double.parseDouble(longitudeValue);
                    double latitude = Double.parseDouble(latitudeValue);
                    // The calculator is updated before the properties are saved, so the two agree
                    // once both calls have returned.
                    time.setLongitudeLatitude(longitude, latitude);
                    CorePersistentConfig.getInstance().setProperty("core.conf.longitude", longitudeValue);
                    CorePersistentConfig.getInstance().setProperty("core.conf.latitude", latitudeValue);
                    update = true;
                } catch (RuntimeException ex) {
                }
            }
            // The time zone is saved and applied even when the coordinate step failed.
            if (object.getAttributeValue(ATTRIBUTE_TIME_ZONE) != null) {
                CorePersistentConfig.getInstance().setProperty("core.conf.timezone",
                    object.getAttributeValue(ATTRIBUTE_TIME_ZONE));
                time.setTimeZone(object.getAttributeValue(ATTRIBUTE_TIME_ZONE));
                update = true;
            }
            // One recalculation covers a change of location, of time zone, or of both.
            if (update) {
                time.calculateSunriseSunset();
            }
        }
    }
    
    /*
     * Create a TSS object 
     */
    public FcmlTSS(ClientId id, Message message,
        TemporalSyncUpdater updater, TemporalSyncTime time, 
        ClientPipe pipe) throws IOException {
        super(message);    
        this.pipe = pipe;
        this.updater = updater;
        this.time = time;
        // The fields are assigned first because the handlers called while processing read them.
        process(id);
    }
}
