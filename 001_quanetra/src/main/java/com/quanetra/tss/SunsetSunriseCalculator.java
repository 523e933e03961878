/*
 * Computes local sunrise and sunset for a calendar date at a stored location and keeps them as
 * HHMM integers. setLongitudeLatitude must be called first. Until then the calculator is invalid,
 * calculateSunriseSunset returns at once, and both times stay 0. A calculation turns the date into
 * a Julian day, then finds the solar transit and the half-day hour angle. It gets sunset as a
 * Julian date and takes sunrise as the mirror of sunset about the transit. setSunriseSunset then
 * shifts both by the zone offset and turns the fraction of the day into hours and minutes.
 */
package com.quanetra.tss;

public class SunsetSunriseCalculator {
    private double latitude;
    private double longitude;
    private boolean valid = false;
    /**
     * Multiply degrees by this to get radians; divide by it to go back.
     */
    public static final double DegRad = Math.PI / 180;

    /**
     * Encoded as hour * 100 + minute; for example, 07:12 is 712.
     */
    private int sunrise;
    private int sunset;
    
    public boolean isValid() {
        return valid;
    }
    
    public int getSunrise() {
        return sunrise;
    }

    public int getSunset() {
        return sunset;
    }
    
    /**
     * January and February count as months 13 and 14 of the year before. Example: for 2000-01-01,
     * y = 1999, m = 13 and a = 19, giving 2451544.5 before the outer floor and 2451544 after it.
     */
    private double getJulianDay(int year, int month, int day) {
        double y = year, m = month, d = day;

        if (m < 3) {
            y -= 1;
            m += 12;
        }
        double a = Math.floor(y / 100.0);
        return Math.floor(2 - a + Math.floor(a / 4.0) + d
            + Math.floor(365.25 * (y + 4716)) + Math.floor(30.6001 * (m + 1))
            - 1524.5);
    }
    
    /**
     * Math.IEEEremainder gives a result between -b/2 and b/2, so a negative result is shifted up
     * by b. Example: mod(200, 360) gives -160 + 360 = 200.
     */
    private double mod(double a, double b) {
        double remainder = Math.IEEEremainder(a, b);
        if (remainder < 0) {
            return remainder + b;
        }
        return remainder;
    }
    
    public void calculateSunriseSunset(int year, int month, int day, int tzOffset) {
        // When invalid, the times from the last valid calculation are kept.
        if (!valid) {
            return;
        }

        double jday = getJulianDay(year, month, day);

        /* 3 */
        double nstar = Math.ceil(jday - 2451545.0 - 0.0009 - longitude / 360.0);
        double time = 2451545.0009 + (longitude / 360.0) + nstar;
        /* 4 */
        double jstar = time - 2451545.0;
        /* 5 */
        double solmd = 357.5291 + 0.98560028 * jstar;
        double solm = mod(solmd, 360.0);
        /* 6 */
        /*
         * C = (1.9148 sin solm) + (0.0200 sin 2 solm) + (0.0003 sin 3 solm)
         */
        double c = (1.9148 * Math.sin(solm * DegRad)) + (0.0200 * Math.sin(2 * solm * DegRad))
            + (0.0003 * Math.sin(3 * solm * DegRad));
        
        double l = mod(solm + 102.9372 + c + 180.0, 360.0);
        /* Transit Time */
        time = time + 0.0053 * Math.sin(solm * DegRad) - 0.0069 * Math.sin(2 * l * DegRad);

        /* Sun declination, obliquity of the ecliptic in radians */
        double dec = (Math.asin(Math.sin(l * DegRad) * Math.sin(0.4092797095926703))) / DegRad;

        /* Hour angle, sun altitude of -0.83 degrees in radians */
        double h = (Math.sin(-0.014486232791552934) - Math.sin(latitude * DegRad) * Math.sin(dec * DegRad))
            / (Math.cos(latitude * DegRad) * Math.cos(dec * DegRad));
        // When |h| is greater than 1, Math.acos returns NaN, and the NaN carries through to the
        // stored times.
        double dayLengthHalf = (Math.acos(h) / DegRad);

        double tstar = 2451545.0009 + (dayLengthHalf + longitude) / 360.0 + nstar;

        /* Sunset */
        double sunsetJDay = tstar + 0.0053 * Math.sin(solm * DegRad) - 0.0069 * Math.sin(2 * l * DegRad);

        /* Sunrise, mirrored around the transit */
        double sunriseJDay = time - (sunsetJDay - time);
        setSunriseSunset(sunriseJDay, sunsetJDay, tzOffset);
    }
    
    private void setSunriseSunset(double sunriseJDay, double sunsetJDay, int tzOffset) {
        final int DAY_IN_MINUTES = 1440;
        
        /*
         * Shift JD by the time zone offset
         */
        double tzfraction = tzOffset / (double) DAY_IN_MINUTES;
        // Example: an offset of 60 minutes adds 60 / 1440 ≈ 0.0417 day.
        sunriseJDay += tzfraction;

        // Only the fraction of the day is kept; the whole days are dropped.
        sunriseJDay = sunriseJDay - Math.floor(sunriseJDay);

        sunsetJDay += tzfraction;
        sunsetJDay = sunsetJDay -Math.floor(sunsetJDay);
        double sr = sunriseJDay * DAY_IN_MINUTES;
        int sunriseHour = (int) Math.floor(sr / 60.0);
        /* Julian days start at noon */
        sunriseHour -= 12;
        if (sunriseHour < 0) {
            sunriseHour += 24;
        }
        // Minutes are the part of sr above whole hours. Example: a fraction of 0.8 gives sr =
        // 1152, so the hour is 19 - 12 = 7 and the minute is 12, which is stored as 712.
        int sunriseMinute = (int) (sr - (Math.floor(sr / 60.0) * 60));

        double ss = sunsetJDay * DAY_IN_MINUTES;
        int sunsetHour = (int) Math.floor(ss / 60.0);
        /* Julian days start at noon */
        sunsetHour -= 12;
        if (sunsetHour < 0) {
            sunsetHour += 24;
        }
        // Same minute value as for sunrise, found with mod instead.
        int sunsetMinute = (int) (mod((ss), 60.0));

        sunrise = sunriseHour * 100 + sunriseMinute;
        sunset = sunsetHour * 100 + sunsetMinute;        
    }
    
    // East longitude 
    // north latitude 
    
    public void setLongitudeLatitude(double longitude, double latitude) {
        valid = true;
        this.latitude = latitude;
        // The longitude is stored with its sign flipped, and the formulas above use the stored
        // value.
        this.longitude = -longitude;
    }
    /*
     * Create a calculator object.
     */
    public SunsetSunriseCalculator() {
        valid = false;
    }
    
}
