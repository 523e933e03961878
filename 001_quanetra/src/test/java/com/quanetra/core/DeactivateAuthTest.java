/*
 * Drives FcmlCore with a stub router pipe that records each sent message as text. A refused
 * deactivate yields an error response and sends nothing; an accepted one yields a null response
 * and sends one message. The domain, password and config file are supplied as system properties.
 */
package com.quanetra.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;

import com.quanetra.commons.ClientId;
import com.quanetra.commons.ClientPipe;
import com.quanetra.commons.Fcml;
import com.quanetra.commons.Message;

import org.junit.Test;

/** Deactivate from any sender needs the MD5 of the portal password in "auth"; the router answers error 17 without it. */
public class DeactivateAuthTest {
	private final ArrayList sent = new ArrayList();

	/**
	 * Stands in as router@home; only sendMessage does anything, so the sent list is the whole
	 * observable output.
	 */
	private final ClientPipe router = new ClientPipe() {
		{ id = new ClientId("home", "router"); }
		public void sendMessage(Message m) { sent.add(m.toString()); }
		public Message receiveMessage() { return null; }
		public boolean isRunning() { return true; }
		public void doInitialize() { }
		public void stop() { }
		public String getConnectionType() { return "direct"; }
	};

	/**
	 * Returns the response text, or null when FcmlCore produces no response.
	 */
	private String deactivate(String from, String auth) throws Exception {
		Fcml request = new Fcml("<fcml from=\"" + from + "\" to=\"router@home\"><deactivate auth=\"" + auth + "\"/></fcml>");
		Fcml response = new FcmlCore(router, request, null).getResponse();
		return response == null ? null : response.toString();
	}

	@Test
	public void deactivateFromAnySenderChecksTheAuth() throws Exception {
		File conf = File.createTempFile("fluid-core", ".conf");
		System.setProperty("core.conf.file", conf.getPath());
		System.setProperty("core.conf.domain", "home");
		System.setProperty("core.pgw.password", "secret");

		// A wrong auth is refused from a portal sender, a local sender and a sender without a
		// domain alike.
		String reply = deactivate("admin@portal", "0123");
		assertTrue(reply, reply.contains("code=\"17\""));
		assertTrue(deactivate("ui1@home", "0123").contains("code=\"17\""));
		assertTrue(deactivate("ui1", "0123").contains("code=\"17\""));
		assertEquals(0, sent.size());

		// MD5 of "secret"
		assertNull(deactivate("admin@portal", "5ebe2294ecd0e0f08eab7690d2a6ee69"));
		// On success exactly one message goes out, addressed to deactivate@portal, and the
		// password property is cleared.
		assertEquals(1, sent.size());
		assertTrue(sent.get(0).toString(), sent.get(0).toString().contains("deactivate@portal"));
		assertNull(System.getProperty("core.pgw.password"));
		// unactivated: no password to match
		assertTrue(deactivate("admin@portal", "0123").contains("code=\"17\""));
		conf.delete();
	}
}
