/*
 * Tests how id strings are split into parts counted from the right: method, object, client name,
 * then domain. It also checks how a ClientId is copied into ids and how ids are compared.
 */
package com.quanetra.commons;

import static org.junit.Assert.*;

import org.junit.Test;

public class IdTest {

	@Test
	public void partsCountFromTheRight() {
		// A single part is only a method, and every part to its left is null.
		MethodId m = new MethodId("get");
		assertNull(m.getObject());
		assertNull(m.getObjectId());
		assertEquals("get", m.getMethod());

		m = new MethodId("home.vns.o12.is");
		assertEquals("home.vns.o12.is", m.toString());
		// The name@domain form "vns@home" equals the client parsed from the id.
		assertEquals(new ClientId("vns@home"), m.getClientId());
		assertEquals(new ObjectId(new ClientId("home", "vns"), "o12"), m.getObjectId());

		// Everything left of the last three parts is the domain, here "a.home".
		assertEquals("a.home", new MethodId("a.home.vns.o12.is").getDomain());
		// Empty leading parts give no client, and toString leaves them out.
		assertNull(new MethodId("..o.get").getClientId());
		assertEquals("o.get", new MethodId("..o.get").toString());
	}

	@Test
	public void clientIdIsLiveButCopiedIn() {
		ObjectId base = new ObjectId(new ClientId("home", "vns"), "o12");
		AttributeId built = new AttributeId(base, "level");
		// built still equals parsed with domain home below, so this change does not reach built:
		// the client is copied in, while parsed's getter returns its live client.
		base.getClientId().setDomain("other");

		AttributeId parsed = new AttributeId("vns.o12.level");
		parsed.getClientId().setDomain("home");
		assertEquals(built, parsed);
		assertEquals(built.hashCode(), parsed.hashCode());
		// The same text parsed as a MethodId does not equal the AttributeId.
		assertFalse(parsed.equals(new MethodId("home.vns.o12.level")));
	}

	@Test
	public void isForMeTellsRequestsFromNotifications() {
		ClientId me = new ClientId("vns@home");
		// An id with no client, or with this client's name, counts as for me; an is_new under
		// another client, or an id with domain away, does not.
		assertTrue(new MethodId("o1.get").isForMe(me));
		assertTrue(new MethodId("vns.o1.set").isForMe(me));
		assertFalse(new MethodId("home.router.zwave1.is_new").isForMe(me));
		assertFalse(new MethodId("away.vns.o1.get").isForMe(me));
	}
}
