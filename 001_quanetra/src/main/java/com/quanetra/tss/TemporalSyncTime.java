package com.quanetra.tss;

import com.quanetra.commons.IOUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Calculates time and sun events.  
 */
public class TemporalSyncTime {
    /**
     * TIMER_LOCK guards CALENDAR and TIME_FORMAT. CALC_LOCK guards sunCalc. getTime takes
     * TIMER_LOCK and then CALC_LOCK, so never take TIMER_LOCK while holding CALC_LOCK.
     */
    private static final Object TIMER_LOCK = new Object();
    private static final Object CALC_LOCK = new Object();
    
    private static final String DAY_MONDAY    = "monday";
    private static final String DAY_TUESDAY   = "tuesday";
    private static final String DAY_WEDNESDAY = "wednesday";
    private static final String DAY_THURSDAY  = "thursday";
    private static final String DAY_FRIDAY    = "friday";
    private static final String DAY_SATURDAY  = "saturday";
    private static final String DAY_SUNDAY    = "sunday";

    private static final String SUNRISE = "sunrise";
    private static final String SUNSET = "sunset";

    private static final String MAEN_MORNING    = "morning";
    private static final String MAEN_AFTERNOON  = "afternoon";
    private static final String MAEN_EVENING    = "evening";
    private static final String MAEN_NIGHT      = "night";
    
    /*
     * We make use of calendar and calculators in different threads.
     * It is necessary to synchronize on the caller thread! 
     */
    private static final Calendar CALENDAR = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
    /**
     * Formats with CALENDAR, so its output follows the time zone set there.
     */
    private static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("HHmm");
    
    static {
        TIME_FORMAT.setCalendar(CALENDAR);
    }

    private TimeZone tz;
    
    private SunsetSunriseCalculator sunCalc;
    
    /**
     * The zone's offset in minutes, daylight saving included, used by sunrise sunset calculations.
     */
    private int tzOffset = 0;
    
    /**
     * Update the time.
     */
    public void update() {
        long time = System.currentTimeMillis();
        synchronized (TIMER_LOCK) {
            // Every reading works from the time stored here, not the clock.
            CALENDAR.setTimeInMillis(time);
        }
        
        if (sunCalc.isValid()) {
            calculateSunriseSunset();
        }
    }
    
    /**
     * Set the time zone. 
     * 
     * @param timezone the timezone set when TSS started.
     */
    public void setTimeZone(String timezone) {
        tz = TimeZone.getTimeZone(timezone);
        if (tz != null) {
            synchronized (TIMER_LOCK) {
                CALENDAR.setTimeZone(tz);
            }
        }
    }

    public void setLongitudeLatitude(double longitude, double latitude) {
        synchronized (CALC_LOCK) {
            sunCalc.setLongitudeLatitude(longitude, latitude);
        }
    }
    
    public void calculateSunriseSunset() {
        synchronized (CALC_LOCK) {
            // The offset of the zone's own clock at the stored time, e.g. 330 for Kolkata.
            tzOffset = CALENDAR.getTimeZone().getOffset(CALENDAR.getTimeInMillis()) / (60 /*seconds*/ * 1000 /*millis*/);
            sunCalc.calculateSunriseSunset(CALENDAR.get(Calendar.YEAR), CALENDAR.get(Calendar.MONTH) + 1, CALENDAR.get(Calendar.DAY_OF_MONTH), tzOffset);
        }
    }
    
    /**
     * Get the day time in format "HHMM" (hours and minutes).
     */
    public String getTime() {
        synchronized (TIMER_LOCK) {
            
            // At 00:00 the date has changed, so sunrise and sunset are recalculated for the new
            // day.
            if (CALENDAR.get(Calendar.HOUR_OF_DAY) == 0
                && CALENDAR.get(Calendar.MINUTE) == 0) {
                if (sunCalc.isValid()) {
                    synchronized (CALC_LOCK) {
                        sunCalc.calculateSunriseSunset(
                            CALENDAR.get(Calendar.YEAR), CALENDAR.get(Calendar.MONTH) + 1,
                            CALENDAR.get(Calendar.DAY_OF_MONTH), tzOffset);
                    }
                }
            }
            
            return TIME_FORMAT.format(new Date(CALENDAR.getTimeInMillis()));
        }
    }
    
    /**
     * Get the date.
     */
    public String getDate() {
        // Gives yyyyMMdd with zero padding; month 3 and day 7 end in "0307".
        final StringBuffer str = new StringBuffer();
        final int year;
        final int month;
        final int day;
        synchronized (TIMER_LOCK) {
            year = CALENDAR.get(Calendar.YEAR);
            month = CALENDAR.get(Calendar.MONTH) + 1;
            day   = CALENDAR.get(Calendar.DAY_OF_MONTH);
        }

        str.append(year);
        if (month < 10) {
            str.append("0");
        }
        str.append(month);
        if (day < 10) {
            str.append("0");
        }
        str.append(day);
        return str.toString();
    }

    /**
     * Obtain the current time zone offset.
     * 
     * @return the time zone offset to GMT in minutes (daylight saving time included)
     */
    public int getTimeZoneOffset() {
        return tzOffset;
    }
    
    /**
     * Get the time zone ID like "Europe/Oslo".
     */
    public String getTimeZoneID() {
        return CALENDAR.getTimeZone().getID();
    }    
    
    /**
     * Get a sunrise or sunset event mark.
     * 
     * @return an event ("" if no event or no sunrise/sunset info or null if no valid data)
     */
    public String getEvent() {
        // null means no coordinates, and "" means no event this minute.
        if (!sunCalc.isValid()) {
            return null;
        }
        
        /*
         * We have to compare minutes, not seconds.
         * The printed time is not updated as the same as internal time.
         */
        try {
            // "0645" parses to 645, the same form the calculator stores. If sunrise and sunset are
            // equal, sunrise wins.
            final int time = Integer.parseInt(getTime());
            if (time == sunCalc.getSunrise()) {
                return SUNRISE;
            } else if (time == sunCalc.getSunset()) {
                return SUNSET;
            }
        } catch (NumberFormatException ex) {
        }
        return "";
    }

    /**
     * Get the Day name in lower english
     */
    public String getDay() {
        synchronized (TIMER_LOCK) {
            switch (CALENDAR.get(Calendar.DAY_OF_WEEK)) {
                case Calendar.MONDAY:
                    return DAY_MONDAY;
                case Calendar.TUESDAY:
                    return DAY_TUESDAY;
                case Calendar.WEDNESDAY:
                    return DAY_WEDNESDAY;
                case Calendar.THURSDAY:
                    return DAY_THURSDAY;
                case Calendar.FRIDAY:
                    return DAY_FRIDAY;
                case Calendar.SATURDAY:
                    return DAY_SATURDAY;
                case Calendar.SUNDAY:
                    return DAY_SUNDAY;
                default:
                    return null;
            }
        }
    }

    /**
     * Get the part of day in lower english
     */
    public String getMaen() {
        /**
         * Rough description based on time:
         *  Morning: 0500 to 1200
         *  Afternoon: 1200 to 1700
         *  Evening: 1700 to 2000 
         *  Night: 2000 to 0500
         */
        
        int time = 0;
        try {
            // If parsing fails, time stays 0 and the result is night.
            time = Integer.parseInt(getTime());

        } catch (NumberFormatException ex) {
        }
        
        // Lower bounds are inclusive: 1200 is afternoon and 2000 is night.
        if (time >= 500 && time < 1200) {
            return MAEN_MORNING;
        } else if (time >= 1200 && time < 1700) {
            return MAEN_AFTERNOON;
        } else if (time >= 1700 && time < 2000) {
            return MAEN_EVENING;
        } else {
            return MAEN_NIGHT;
        }        
    }
    
    /**
     * Get the sunrise time. 
     * 
     * @return the time ("HHMM") or null if not calculated.
     */
    public String getSunrise() {
        if (!sunCalc.isValid()) {
            return null;
        }
        
        int sunrise = sunCalc.getSunrise();
        
        StringBuffer buffer = new StringBuffer();
        // Pads to four characters, e.g. 645 becomes "0645".
        if (sunrise < 1000) {
            buffer.append("0");
        }
        
        buffer.append(sunrise);
        
        return buffer.toString(); 
    }

    /**
     * Get the sunset time. 
     * 
     * @return the time ("HHMM") or null if not calculated.
     */
    public String getSunset() {
        if (!sunCalc.isValid()) {
            return null;
        }
        
        return IOUtils.integerToFourCharacterString(sunCalc.getSunset());
    } 
    
    /*
     * Create a temporal service housekeeping object.
     */
    public TemporalSyncTime() {
        sunCalc = new SunsetSunriseCalculator();
    }
    
}
