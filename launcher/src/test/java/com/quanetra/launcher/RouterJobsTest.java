/*
 * Sends router jobs in FCML frames from socket and HTTP clients to the shared program and checks
 * the replies, broadcasts and files they cause: system objects, client queries and disconnects,
 * logging and LAN settings, subscriptions, log upload, restart, reset and deactivate. Every test
 * uses Gateway.shared(), so settings a test changes are set back at its end (level 3, DHCP,
 * unsubscribe, Forget). Restart and reset close the clients' sockets; those tests wait for the
 * close with closes() and connect again with reconnect().
 */
package com.quanetra.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/** The FCML jobs the router client answers, sent to the started program by socket clients. */
public class RouterJobsTest {
	private static Gateway gw;

	@BeforeClass
	public static void start() throws Exception {
		gw = Gateway.shared();
	}

	@Test
	public void getAnswersEverySystemObject() throws Exception {
		// Twenty system objects, all asked in one frame; the reply needs an is for each.
		String[] objects = { "_status", "_about", "_time", "_config", "_gateway", "_ps", "_df", "_uptime", "_ifconfig", "_route",
				"_meminfo", "_resolv_conf", "_product", "_jvm", "_network", "_lan", "_logging", "_installed_packages", "_messages", "_release" };
		StringBuilder gets = new StringBuilder();
		for (int i = 0; i < objects.length; i++)
			gets.append("<" + objects[i] + ".get/>");
		Gateway.Client c = new Gateway.Client("ui", "g1");
		String reply = c.ask("router", gets.toString());
		for (int i = 0; i < objects.length; i++)
			assertTrue(objects[i] + ": " + reply, reply.contains("<router." + objects[i] + ".is"));
		// Spot checks of content: the HTTP port from _config and the ps and df column headers.
		assertTrue(reply, reply.contains("http_port=\"" + Gateway.HTTP_PORT + "\"") && reply.contains("PID") && reply.contains("Filesystem"));
		assertTrue(reply, reply.contains("Kernel IP routing table") && reply.contains("MemTotal") && reply.contains("<interface name=\"lo\""));
		// the root release of /etc/release, also in the installed packages
		assertTrue(reply, reply.contains("version=\"1.0.0\"") && reply.contains("root=\"1.0.0\"") && reply.contains("core=\"1.0.0\""));
		// The log in _messages holds the line for this client's connection.
		assertTrue(reply, reply.contains("Added socket client g1"));
		String log = c.ask("router", "<_messages.get lines=\"1\"/>");
		// Takes the text between CDATA[ (6 characters, hence + 6) and ]]>; lines="1" must give
		// exactly one line.
		assertEquals(log, 1, log.substring(log.indexOf("CDATA[") + 6, log.indexOf("]]>")).trim().split("\n").length);
		c.close();
	}

	@Test
	public void getOfAClientGivesItsPipeAndAQueryFiltersTheClients() throws Exception {
		Gateway.Client c = new Gateway.Client("ui", "g2");
		String reply = c.ask("router", "<g2.get/><nobody.get/>");
		// nobody is no client, and its get answers code 12, the same code a disconnected client
		// shows below.
		assertTrue(reply, reply.contains("<router.g2.is") && reply.contains("connection=\"socket\"") && reply.contains("code=\"12\""));
		reply = c.ask("router", "<get where=\"connection=='direct'\" select=\"type\"/>");
		// The query keeps only direct clients (vns, not the socket client g2) and select reduces
		// the attributes to type, so connection is absent.
		assertTrue(reply, reply.contains("<router.vns.is type=") && !reply.contains("router.g2.is") && !reply.contains("connection="));
		c.close();
	}

	@Test
	public void setLoggingChangesTheLevelAndBroadcastsIt() throws Exception {
		Gateway.Client c = new Gateway.Client("ui", "l1");
		Gateway.Client other = new Gateway.Client("ui", "l2");
		c.send("<fcml from=\"l1\" to=\"router\"><_logging.set level=\"4\"/></fcml>");
		// The other client sees the new level, so the set is broadcast.
		assertNotNull(other.receiveContaining("level=\"4\"", 5000));
		assertTrue(c.ask("router", "<_logging.get/>").contains("level=\"4\""));
		// Back to 3, the level the reset test expects after a reset.
		c.send("<fcml from=\"l1\" to=\"router\"><_logging.set level=\"3\"/></fcml>");
		assertNotNull(other.receiveContaining("level=\"3\"", 5000));
		c.close(); other.close();
	}

	@Test
	public void setLanWritesTheStaticIpFileAndBroadcastsIt() throws Exception {
		Gateway.Client c = new Gateway.Client("ui", "n1");
		Gateway.Client other = new Gateway.Client("ui", "n2");
		c.send("<fcml from=\"n1\" to=\"router\"><_lan.set configuration=\"static\" ip_address=\"10.9.8.7\" subnet_mask=\"255.255.255.0\"/></fcml>");
		assertNotNull(other.receiveContaining("ip_address=\"10.9.8.7\"", 5000));
		// The static settings are written to the device's staticip.conf.
		String conf = read(new File(gw.run, "device/etc/staticip.conf"));
		assertTrue(conf, conf.contains("DHCP=DISABLED") && conf.contains("IP=10.9.8.7") && conf.contains("SUBNETMASK=255.255.255.0"));
		// Back to DHCP.
		c.send("<fcml from=\"n1\" to=\"router\"><_lan.set configuration=\"dhcp\"/></fcml>");
		assertNotNull(other.receiveContaining("configuration=\"dhcp\"", 5000));
		c.close(); other.close();
	}

	@Test
	public void snapshotAnswersStatusAboutAndTheSnapshotObjects() throws Exception {
		Gateway.Client c = new Gateway.Client("ui", "s1");
		String reply = c.ask("router", "<snapshot/>");
		String[] objects = { "_status", "_about", "_installed_packages", "_product", "_ps", "_jvm", "_meminfo", "_df", "_ifconfig", "_route", "_resolv_conf", "_messages" };
		for (int i = 0; i < objects.length; i++)
			assertTrue(objects[i] + ": " + reply, reply.contains("<router." + objects[i] + ".is"));
		c.close();
	}

	@Test
	public void aSubscriberGetsBroadcastsOfItsTypeUntilItUnsubscribes() throws Exception {
		// a portal subscriber is reached through the gateway, even for a broadcast that came from it
		Gateway.Client g = new Gateway.Client("gateway", "sg1");
		// The gateway connection sends on behalf of ui1@portal, so the subscriber has a domain.
		g.send("<fcml from=\"ui1@portal\" to=\"router\"><subscribe path=\"x.o[@type=t4a]\"/></fcml>");
		// 500 ms for the subscribe to be handled before the broadcast.
		Thread.sleep(500);
		g.send("<fcml from=\"sg1\"><x.o.is type=\"t4a\" v=\"1\"/></fcml>");
		String got = g.receiveContaining("v=\"1\"", 5000);
		assertTrue(got, got != null && got.contains("to=\"ui1@portal\""));
		g.send("<fcml from=\"ui1@portal\" to=\"router\"><unsubscribe/></fcml>");
		Thread.sleep(500);
		g.send("<fcml from=\"sg1\"><x.o.is type=\"t4a\" v=\"2\"/></fcml>");
		// After unsubscribing, nothing may arrive within 2 s.
		assertNull(g.receiveContaining("v=\"2\"", 2000));
		g.close();
	}

	@Test
	public void subscriptionsMatchTheFirstTypedChildAndLocalSubscribersNeedNoDomain() throws Exception {
		Gateway.Client g = new Gateway.Client("gateway", "sg2");
		// sl2 subscribes without a domain; no client of that name is connected.
		g.send("<fcml from=\"sl2\" to=\"router\"><subscribe path=\"x.o[@type=t4b]\"/></fcml>");
		g.send("<fcml from=\"ui2@portal\" to=\"router\"><subscribe path=\"x.o[@type=t4b]\"/></fcml>");
		Thread.sleep(500);
		// t4c does not match the t4b path.
		g.send("<fcml from=\"sg2\"><x.o.is type=\"t4c\" v=\"1\"/></fcml>");
		// An untyped x.o.is, then x.p.is typed t4b: the frame takes its type from the first typed
		// child, so it matches.
		g.send("<fcml from=\"sg2\"><x.o.is v=\"2\"/><x.p.is type=\"t4b\"/></fcml>");
		// The first x.o.is frame g gets must be v=2 for ui2@portal, so the t4c frame never reached
		// it.
		String got = g.receiveContaining("x.o.is", 5000);
		assertTrue(got, got != null && got.contains("v=\"2\"") && got.contains("to=\"ui2@portal\""));
		g.send("<fcml from=\"ui2@portal\" to=\"router\"><unsubscribe/></fcml>");
		g.send("<fcml from=\"sl2\" to=\"router\"><unsubscribe/></fcml>");
		g.close();
	}

	@Test
	public void eachSubscriberOfATypeGetsItsOwnCopyAndOthersThePlainBroadcast() throws Exception {
		Gateway.Client g = new Gateway.Client("gateway", "cg");
		Gateway.Client local = new Gateway.Client("ui", "cl");
		Gateway.Client other = new Gateway.Client("ui", "co");
		Gateway.Client sender = new Gateway.Client("ui", "cs");
		local.send("<fcml from=\"cl\" to=\"router\"><subscribe path=\"x.o[@type=t4d]\"/></fcml>");
		g.send("<fcml from=\"ui3@portal\" to=\"router\"><subscribe path=\"x.o[@type=t4d]\"/></fcml>");
		Thread.sleep(500);
		sender.send("<fcml from=\"cs\"><x.o.is type=\"t4d\" v=\"1\"/></fcml>");
		// Collects each client's frames until 2 s pass without one.
		String toLocal = frames(local, "t4d"), toPortal = frames(g, "t4d"), toOther = frames(other, "t4d");
		// The check is on the prefix to="cl, so it holds with or without a domain after the name.
		assertTrue(toLocal, toLocal.contains("to=\"cl") && !toLocal.contains("ui3@portal"));
		assertTrue(toPortal, toPortal.contains("to=\"ui3@portal\"") && !toPortal.contains("to=\"cl"));
		// The non-subscriber gets the broadcast without any to attribute.
		assertTrue(toOther, toOther.contains("v=\"1\"") && !toOther.contains("to="));
		g.send("<fcml from=\"ui3@portal\" to=\"router\"><unsubscribe/></fcml>");
		local.send("<fcml from=\"cl\" to=\"router\"><unsubscribe/></fcml>");
		g.close(); local.close(); other.close(); sender.close();
	}

	@Test
	public void disconnectOfAnHttpClientRemovesItAndItsSessionMustInitAgain() throws Exception {
		// Opens an HTTP session for hd1; Gateway.lastCookie holds its cookie for the calls after
		// the disconnect.
		assertTrue(Gateway.http("POST", "/fcp/init", "<init type=\"ui\" name=\"hd1\"/>", null).startsWith("200"));
		String cookie = Gateway.lastCookie;
		Gateway.Client c = new Gateway.Client("ui", "hd2");
		assertTrue(c.ask("router", "<hd1.get/>").contains("connection=\"http\""));
		// disconnect answers nothing, so _time.get gives ask a reply to wait for.
		c.ask("router", "<hd1.disconnect/><_time.get/>");
		assertTrue(c.ask("router", "<hd1.get/>").contains("code=\"12\""));
		// The old session gets 401 on send and on receive, so it must init again.
		assertTrue(Gateway.http("POST", "/fcp/send", "<fcml from=\"hd1\" to=\"router\"><_time.get/></fcml>", cookie).contains("401"));
		assertTrue(Gateway.http("GET", "/fcp/receive?n=hd1", null, cookie).contains("401"));
		c.close();
	}

	@Test
	public void disconnectClosesTheNamedClient() throws Exception {
		Gateway.Client c = new Gateway.Client("ui", "d1");
		Gateway.Client victim = new Gateway.Client("ui", "d2");
		c.send("<fcml from=\"d1\" to=\"router\"><d2.disconnect/></fcml>");
		assertTrue(closes(victim));
		assertTrue(c.ask("router", "<d2.get/>").contains("code=\"12\""));
		c.close();
	}

	@Test
	public void debugPrintAndLogoutOfAnUnknownBundleAnswerNothing() throws Exception {
		Gateway.Client c = new Gateway.Client("ui", "b1");
		// Bundle 7 is unknown; neither job may answer an error, and the router still answers after
		// them.
		String reply = c.ask("router", "<debug_print bundle=\"7\" passcode=\"p\" switch=\"true\"/><logout bundle=\"7\" uninstall=\"true\"/><_time.get/>");
		assertTrue(reply, reply.contains("router._time.is") && !reply.contains("error"));
		assertNotNull(c.ask("router", "<_time.get/>"));
		c.close();
	}

	@Test
	public void uploadPostsTheLogToTheUrl() throws Exception {
		final StringBuilder posted = new StringBuilder();
		// Port 0 lets the system pick a free port, read back with getAddress().
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/logs", new HttpHandler() {
			public void handle(HttpExchange x) throws IOException {
				// Append and notify under the lock the test waits on; since the test waits only
				// while posted is empty, a post before the wait is not missed.
				synchronized (posted) {
					posted.append(Gateway.read(x.getRequestBody(), -1));
					posted.notify();
				}
				x.sendResponseHeaders(200, -1);
				x.close();
			}
		});
		server.start();
		Gateway.Client c = new Gateway.Client("ui", "u1");
		c.send("<fcml from=\"u1\" to=\"router\"><_messages.upload url=\"http://localhost:" + server.getAddress().getPort() + "/logs\"/></fcml>");
		// Waits at most 10 s for the post.
		synchronized (posted) {
			if (posted.length() == 0)
				posted.wait(10000);
		}
		assertTrue(posted.toString(), posted.indexOf("Added socket client u1") >= 0);
		// only the portal's host (localhost here) gets the logs
		posted.setLength(0);
		String reply = c.ask("router", "<_messages.upload url=\"http://127.0.0.1:" + server.getAddress().getPort() + "/logs\"/>");
		server.stop(0);
		// code 17 is the refusal; a local deactivate gets the same code below.
		assertTrue(reply, reply != null && reply.contains("code=\"17\"") && posted.length() == 0);
		c.close();
	}

	@Test
	public void gatewayStatusFollowsThePortalGatewaysIs() throws Exception {
		Gateway.Client c = new Gateway.Client("ui", "p1");
		// The client sends as pgw, so the router takes the frame as pgw's _gateway.is.
		c.send("<fcml from=\"pgw\"><pgw._gateway.is status=\"connected\"/></fcml>");
		assertTrue(c.ask("router", "<_gateway.get/>").contains("status=\"connected\""));
		c.send("<fcml from=\"pgw\"><pgw._gateway.is status=\"waiting\"/></fcml>");
		assertTrue(c.ask("router", "<_gateway.get/>").contains("status=\"waiting\""));
		c.close();
	}

	@Test
	public void restartKeepsSavedSettingsAndStartsTheMonitorsAgain() throws Exception {
		// The heartbeat file shows the monitors ran before the restart.
		assertTrue(new File(gw.run, "4hm_core_heartbeat").exists());
		Gateway.Client c = new Gateway.Client("ui", "r1");
		saveLogLevel(c, "4");
		assertTrue(read(new File(gw.run, "fluid-core.conf")).contains("CORE_LOGGING_LEVEL=4"));
		// With a=1 b=2 the core still answers the _time.get; only the second restart, with the
		// other values, closes the socket.
		assertNotNull(c.ask("router", "<restart a=\"1\" b=\"2\"/><_time.get/>"));
		c.send("<fcml from=\"r1\" to=\"router\"><restart a=\"76913010\" b=\"39912280\"/></fcml>");
		assertTrue(closes(c));
		c = reconnect("r2");
		assertTrue(c.ask("router", "<_logging.get/>").contains("level=\"4\""));
		// the restarted router broadcast the network node at its start (seen in the debug log)
		assertTrue(read(new File(gw.run, "messages")).contains("router._network.is"));
		// Forget drops the saved level and level 3 is set again, so later tests start from the
		// defaults.
		Gateway.http("POST", "/config?page=log", "logLevel=Forget", null);
		c.ask("router", "<_logging.set level=\"3\"/><_time.get/>");
		c.close();
	}

	@Test
	public void resetTellsThePortalAndRestartsWithoutTheSavedSettings() throws Exception {
		Gateway.Client g = new Gateway.Client("gateway", "zg");
		Gateway.Client c = new Gateway.Client("ui", "z1");
		// Saves a level so the reset can be seen to drop it.
		saveLogLevel(c, "2");
		c.send("<fcml from=\"z1\" to=\"router\"><reset a=\"08914260\" b=\"28912070\"/></fcml>");
		// The reset is told to the portal through the gateway connection, addressed to
		// router@portal.
		String told = g.receiveContaining("resetting", 5000);
		assertTrue(told, told != null && told.contains("to=\"router@portal\""));
		assertTrue(closes(c));
		c = reconnect("z2");
		// After the reset the level is 3 again and the conf holds no saved level.
		assertTrue(c.ask("router", "<_logging.get/>").contains("level=\"3\""));
		assertFalse(read(new File(gw.run, "fluid-core.conf")).contains("CORE_LOGGING_LEVEL"));
		c.close(); g.close();
	}

	/** The portal's deactivate, with the auth, runs to its end in PortalGatewayTest. */
	@Test
	public void deactivateFromALocalClientWithoutTheAuthIsRefused() throws Exception {
		Gateway.Client g = new Gateway.Client("gateway", "ag");
		Gateway.Client c = new Gateway.Client("ui", "a1");
		String reply = c.ask("router", "<deactivate/>");
		assertTrue(reply, reply != null && reply.contains("code=\"17\""));
		// The refused deactivate must not reach the portal within 2 s.
		assertNull(g.receiveContaining("<deactivate activated=\"false\"/>", 2000));
		c.close(); g.close();
	}

	/** Sets the level and makes it a saved setting, as the Logging config page's Save does. */
	private static void saveLogLevel(Gateway.Client c, String level) throws Exception {
		c.ask("router", "<_logging.set level=\"" + level + "\"/><_time.get/>");
		// The page's Save must answer 200.
		assertTrue(Gateway.http("POST", "/config?page=log", "logLevel=Save", null).startsWith("200"));
	}

	/** The frames the client gets that contain the text, until none comes for 2 s. */
	private static String frames(Gateway.Client c, String text) throws IOException {
		StringBuilder got = new StringBuilder();
		// Each receive waits up to 2 s afresh, so the loop ends only after 2 s without a matching
		// frame.
		for (String f; (f = c.receiveContaining(text, 2000)) != null;)
			got.append(f).append('\n');
		return got.toString();
	}

	/** True when the gateway closes the client's socket (within the time a restart takes). */
	private static boolean closes(Gateway.Client c) throws IOException {
		try {
			// An empty frame or an IOException counts as closed and other frames are skipped;
			// null, no frame within 60 s, means the socket stayed open.
			for (String f; (f = c.receive(60000)) != null;)
				if (f.isEmpty())
					return true;
			return false;
		}
		catch (IOException e) {
			return true;
		}
	}

	/** A new client once the restarted core answers. */
	private static Gateway.Client reconnect(String name) throws Exception {
		// Retries every 300 ms while the core restarts; a connection error is rethrown only after
		// 60 s.
		long end = System.currentTimeMillis() + 60000;
		while (true) {
			try {
				Gateway.Client c = new Gateway.Client("ui", name);
				if (c.ask("router", "<_time.get/>") != null)
					return c;
			}
			catch (IOException e) {
				if (System.currentTimeMillis() > end)
					throw e;
			}
			Thread.sleep(300);
		}
	}

	private static String read(File f) throws IOException {
		// Files are read as UTF-8.
		return new String(Files.readAllBytes(f.toPath()), "UTF-8");
	}
}
