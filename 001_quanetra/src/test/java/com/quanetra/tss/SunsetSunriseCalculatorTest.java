package com.quanetra.tss;

import static org.junit.Assert.*;

import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Test;

/** Sunrise and sunset (HHMM, the zone's own clock) for known dates and places, within 3 minutes. */
public class SunsetSunriseCalculatorTest {

	private static void check(double lon, double lat, int y, int m, int d, int tz, int rise, int set) {
		SunsetSunriseCalculator c = new SunsetSunriseCalculator();
		c.setLongitudeLatitude(lon, lat);
		c.calculateSunriseSunset(y, m, d, tz);
		assertEquals(minutes(rise), minutes(c.getSunrise()), 3);
		assertEquals(minutes(set), minutes(c.getSunset()), 3);
	}

	private static int minutes(int hhmm) {
		return hhmm / 100 * 60 + hhmm % 100;
	}

	@Test
	public void matchesKnownTimes() {
		check(10.75, 59.91, 2024, 12, 21, 60, 918, 1512); // Oslo, winter solstice
		check(151.21, -33.87, 2024, 6, 21, 600, 700, 1653); // Sydney, winter solstice
		check(-74.01, 40.71, 2024, 1, 15, -300, 719, 1653); // New York
	}

	@Test
	public void followsTheZonesOwnClock() {
		check(151.21, -33.87, 2026, 12, 17, 660, 539, 2003); // Sydney, daylight saving
		check(88.36, 22.57, 2026, 12, 17, 330, 609, 1655); // Kolkata, a half-hour zone
		// tss uses the zone's offset at its time: Adelaide is 9:30 ahead, 10:30 in daylight saving
		TemporalSyncTime t = new TemporalSyncTime();
		t.setTimeZone("Australia/Adelaide");
		t.setLongitudeLatitude(138.6, -34.93);
		t.update();
		Calendar now = Calendar.getInstance(TimeZone.getTimeZone("Australia/Adelaide"));
		check(138.6, -34.93, now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH),
				now.getTimeZone().getOffset(now.getTimeInMillis()) / 60000, Integer.parseInt(t.getSunrise()), Integer.parseInt(t.getSunset()));
	}
}
