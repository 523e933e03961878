/*
 * Checks the core of the shared Gateway after start. The messages log names each internal client,
 * and the index page is served. A socket client gets an init reply and is listed by the router.
 * The router delivers broadcast, unicast and remote messages, with copies to a tap. An HTTP fcp
 * client runs init, authenticate, send and receive within one session cookie.
 */
package com.quanetra.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The core started as its users start it: internal clients, pages, socket and HTTP pipes, routing. */
public class CoreStartTest {
	private static Gateway gw;

	@BeforeClass
	public static void start() throws Exception {
		// One started gateway serves every test in the class, and none of them stops it.
		gw = Gateway.shared();
	}

	@Test
	public void startConnectsTheInternalClientsAndServesTheIndexPage() throws Exception {
		String[] clients = { "router", "vns", "frs", "trig", "jrs", "tss", "ndw", "devices", "oma" };
		String messages = new String(java.nio.file.Files.readAllBytes(new java.io.File(gw.run, "messages").toPath()));
		for (int i = 0; i < clients.length; i++)
			assertTrue(clients[i], messages.contains("Connecting client to core: " + clients[i]));
		String index = Gateway.http("GET", "/", null, null);
		// The reply begins with the status code; the index must be 200 and link to /config.
		assertTrue(index, index.startsWith("200") && index.contains("href=\"/config\""));
	}

	@Test
	public void socketClientGetsOneNodePerConnectedClient() throws Exception {
		Gateway.Client c = new Gateway.Client("ui", "t1");
		assertTrue(c.init, c.init.startsWith("<init") && c.init.contains("name=\"t1\""));
		String reply = c.ask("router", "<get/>");
		// The router lists a node for each connected client, including t1 itself.
		assertTrue(reply, reply.contains("router.vns.is_all") && reply.contains("router.oma.is_all") && reply.contains("router.t1.is_all"));
		c.close();
	}

	@Test
	public void routerUnicastsBroadcastsAndCopiesToTaps() throws Exception {
		Gateway.Client a = new Gateway.Client("ui", "ra");
		Gateway.Client b = new Gateway.Client("ui", "rb");
		Gateway.Client tap = new Gateway.Client("tap", "rtap");
		Gateway.Client gateway = new Gateway.Client("gateway", "rgw");
		// With no to, the message is a broadcast that reaches b and the tap.
		a.send("<fcml from=\"ra\"><x.o.is v=\"1\"/></fcml>");
		assertNotNull(b.receiveContaining("v=\"1\"", 5000));
		assertNotNull(tap.receiveContaining("v=\"1\"", 5000));
		// A unicast to rb is still copied to the tap.
		a.send("<fcml from=\"ra\" to=\"rb\"><x.o.is v=\"2\"/></fcml>");
		assertNotNull(b.receiveContaining("v=\"2\"", 5000));
		assertNotNull(tap.receiveContaining("v=\"2\"", 5000));
		// A recipient in another domain goes to the gateway-type client, and b gets nothing within
		// 2 seconds.
		a.send("<fcml from=\"ra\" to=\"someone@elsewhere\"><x.o.is v=\"3\"/></fcml>");
		assertNotNull(gateway.receiveContaining("v=\"3\"", 5000));
		assertNull(b.receiveContaining("v=\"3\"", 2000));
		a.close(); b.close(); tap.close(); gateway.close();
	}

	@Test
	public void httpPipeRoundTripWithSessionCookie() throws Exception {
		String init = Gateway.http("POST", "/fcp/init", "<init type=\"ui\" name=\"h1\"/>", null);
		assertTrue(init, init.startsWith("200") && init.contains("name=\"h1\""));
		// Gateway.lastCookie keeps the session cookie of the last response.
		String cookie = Gateway.lastCookie;
		assertNotNull(cookie);
		// a client that re-inits in its session keeps a routable pipe
		assertTrue(Gateway.http("POST", "/fcp/init", "<init type=\"ui\" name=\"h1\"/>", cookie).startsWith("200"));
		assertTrue(Gateway.http("POST", "/fcp/authenticate", "<authenticate/>", cookie).contains("authenticated=\"true\""));
		// send answers 200 at once; the reply is fetched later through receive.
		assertEquals("200", Gateway.http("POST", "/fcp/send", "<fcml from=\"h1\" to=\"router\" _tracer=\"h\"><_about.get/></fcml>", cookie).substring(0, 3));
		String got = "";
		// Polls receive up to five times until the reply with tracer h arrives.
		for (int i = 0; i < 5 && got.indexOf("_tracer=\"h\"") < 0; i++)
			got = Gateway.http("GET", "/fcp/receive?n=h1", null, cookie);
		assertTrue(got, got.contains("fluid-core"));
		// Without the cookie, receive answers 401.
		assertTrue(Gateway.http("GET", "/fcp/receive?n=h1", null, null).contains("401"));
	}
}
