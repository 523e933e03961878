package com.quanetra.tss;

import static org.junit.Assert.*;

import org.junit.Test;

/** Sunrise and sunset (HHMM, standard time) for known dates and places, within 3 minutes. */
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
		check(10.75, 59.91, 2024, 12, 21, 1, 918, 1512); // Oslo, winter solstice
		check(151.21, -33.87, 2024, 6, 21, 10, 700, 1653); // Sydney, winter solstice
		check(-74.01, 40.71, 2024, 1, 15, -5, 719, 1653); // New York
	}
}
