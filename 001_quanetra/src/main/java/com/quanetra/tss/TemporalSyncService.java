package com.quanetra.tss;

import com.quanetra.commons.CoreClient;
import com.quanetra.commons.CoreService;
import com.quanetra.commons.Fcml;
import com.quanetra.commons.FluidObject;
import com.quanetra.commons.Logger;
import com.quanetra.commons.LoggerFactory;
import com.quanetra.commons.Message;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Provide time and date services on the network.
 * Access to all the local timezones.
 * Computation of sunrise and sunset. 
 */
public class TemporalSyncService extends CoreClient {
    public static final String SERVICE_NAME = "tss";
    public static final String SERVICE_TYPE = CoreService.Type.AGENT.toString();
    /**
     * Name and type under which the service is known on the network.
     */
    private final static Logger logger = LoggerFactory.getLogger(TemporalSyncService.class);
    private static final String TIME_ZONE_FILE = "/time_zones.xml";    
    private TemporalSyncUpdater timeUpdater = null;
    private TemporalSyncTime temporalSyncTime = new TemporalSyncTime();
    
    /* (non-Javadoc)
     * @see com.quanetra.commons.CoreClient#getServiceName()
     */
    @Override
    public String getServiceName() {
        return SERVICE_NAME;
    }

    /* (non-Javadoc)
     * @see com.quanetra.commons.CoreClient#getServiceType()
     */
    @Override
    public String getServiceType() {
        return SERVICE_TYPE;
    }
    
    public void update() {
        timeUpdater.update();
    }
    
    public void handleMessage(Message message) throws IOException {
        // A new FcmlTSS handles each message. A null response means nothing to send.
        FcmlTSS fcml = new FcmlTSS(pipe.getId(), message, timeUpdater, temporalSyncTime, pipe);
        Fcml response = fcml.getResponse();
        if (response != null) {
            pipe.sendMessage(response);
        }
    }
    
    /**
     * Get timezone XML-data.
     * 
     * @return the object containng the timezone data in the local time zone file. 
     */
    public static FluidObject getTimezoneObject() {
        // Returns null when the zone file cannot be read. Callers must check for it.
        FluidObject result = null;
        InputStream timeZoneStream = null;
        try {
            URL timezoneURL = TemporalSyncService.class.getResource(TIME_ZONE_FILE);
            timeZoneStream = timezoneURL.openStream();
            result = new FluidObject(null, timeZoneStream);
        } catch (IOException ex) {
            logger.error("Unable to read time zones info: " + ex.getMessage());
        }
        return result;
    }
    
    private void setLocale() {
        final String longitude = System.getProperty("core.conf.longitude");
        final String latitude = System.getProperty("core.conf.latitude");
        final String timezone = System.getProperty("core.conf.timezone");
        try {
            // Coordinates that are unset or cannot be parsed leave the calculator invalid. Time and
            // date still work, but sunrise and sunset stay null.
            temporalSyncTime.setLongitudeLatitude(
                Double.parseDouble(longitude),
                Double.parseDouble(latitude));
        } catch (RuntimeException ex) {
        }
        logger.info("Time zone is " + timezone);
        // Set before the first calculation so the offset is in place.
        temporalSyncTime.setTimeZone(timezone);
        temporalSyncTime.calculateSunriseSunset();
       
        try {
            URL url = this.getClass().getResource("/version.properties");
            System.out.println("vers =" + url);
        } catch (Exception ex) { /* ignore */
        }
    }
    
    public void run() {
        if (!isRunning()) {
            return;
        }

        // The locale must be set before the updater is created, because it reads temporalSyncTime.
        setLocale();
        timeUpdater = new TemporalSyncUpdater(pipe, temporalSyncTime);
        // Each receive waits at most 1000 ms.
        pipe.setReceiveTimeout(1000L);
        startReceiving();
    }
}
