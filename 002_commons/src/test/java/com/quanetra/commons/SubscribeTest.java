/*
 * Checks the shared Subscribe registry: the same from and type pair is stored once, and removing
 * the last subscriber of a type leaves null for it rather than an empty list.
 */
package com.quanetra.commons;

import static org.junit.Assert.*;

import org.junit.Test;

public class SubscribeTest {

	private static Subscriber sub(String from, String type) {
		Subscriber s = new Subscriber();
		s.setFrom(from);
		s.setType(type);
		return s;
	}

	@Test
	public void lastRemovalLeavesNoListForTheType() throws Exception {
		// The registry is shared, so the test uses a type that no other test here uses.
		Subscribe reg = Subscribe.getInstance();
		reg.addSubscriber(sub("ui1@home", "ytype"));
		reg.addSubscriber(sub("ui1@home", "ytype"));
		reg.addSubscriber(sub("ui2@home", "ytype"));
		assertEquals(2, reg.listAllScubscribersOfType("ytype").size());

		// Removal matches by value: a new Subscriber with the same from and type removes the
		// stored one.
		reg.removeSubscriber(sub("ui1@home", "ytype"));
		assertEquals(1, reg.listAllScubscribersOfType("ytype").size());
		reg.removeSubscriber(sub("ui2@home", "ytype"));
		assertNull(reg.listAllScubscribersOfType("ytype"));
	}
}
