/*
 * Checks that DevicesService drops expired searches both when a device is added to the searches
 * and when one is removed. Reflection gives the service an empty search map and sets a search's
 * expires field to zero, so isExpired is true at once.
 */
package com.quanetra.devices;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.quanetra.commons.FluidObject;
import com.quanetra.commons.FluidSearchObject;
import com.quanetra.commons.MethodId;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;

import org.junit.Test;

public class DevicesServiceTest {
	private static FluidSearchObject search(String id, boolean expired) throws Exception {
		FluidSearchObject fso = new FluidSearchObject(new MethodId("devices." + id + ".is_new"), "dimmer", "", 0, 10, "ui", new ArrayList());
		Field expires = FluidSearchObject.class.getDeclaredField("expires");
		expires.setAccessible(true);
		// With expires at 0, currentTimeMillis() is always greater, so the search counts as
		// expired.
		if (expired)
			expires.setLong(fso, 0);
		return fso;
	}

	@Test
	public void expiredSearchesAreDroppedAsDevicesComeAndGo() throws Exception {
		DevicesService devices = new DevicesService();
		Field fsos = DevicesService.class.getDeclaredField("fsos");
		fsos.setAccessible(true);
		fsos.set(devices, new HashMap());
		FluidObject fan = new FluidObject(new MethodId("zwave1.d1.is_new"));
		fan.putAttribute("type", "fan");
		devices.addSearchObject(search("live", false));
		devices.addSearchObject(search("old1", true));
		devices.addObjectToSearches(fan);
		// old2 arrives after the add pass, so only the remove pass can drop it.
		devices.addSearchObject(search("old2", true));
		devices.removeObjectFromSearches(fan);
		assertNotNull(devices.getSearchObject("live"));
		assertNull(devices.getSearchObject("old1"));
		assertNull(devices.getSearchObject("old2"));
	}
}
