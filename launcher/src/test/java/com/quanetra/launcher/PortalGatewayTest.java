/*
 * Runs the portal from stubs/portal as a separate bash process next to a program of its own, and
 * checks the pgw, serialnumber and sessionkey plug-ins through socket clients, the portal's HTTP
 * paths and the files in the run directory. The @BeforeClass setup records the state before
 * activation in static fields that tests assert later, then registers the serial number so the
 * gateway activates. All tests share one program, so name order matters: configSet moves the
 * portal from OTHER_HOST to HOST, which the launch URL check later relies on, and the last two
 * tests deactivate the gateway.
 */
package com.quanetra.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The plug-ins pgw, serialnumber and sessionkey in the started program, with the portal stand-in
 * (stubs/portal) as the portal. The setup activates the gateway as a user does: the portal first
 * does not know the serial number (not yet), then a user registers it with a redirect to another
 * host of the portal. The tests run in name order; the last one deactivates the gateway.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PortalGatewayTest {
	private static final String SN = "4HM00012345", D = "home8";
	private static final String HOST = "localhost:" + Gateway.PORTAL_PORT, OTHER_HOST = "127.0.0.1:" + Gateway.PORTAL_PORT;
	/**
	 * Captures a session key from an attribute, sessionKey="…", or from a query parameter,
	 * sessionKey=…&…; the group stops at the first quote or ampersand.
	 */
	private static final Pattern KEY = Pattern.compile("sessionKey=\"?([^\"&]*)");
	private static Process portal;
	private static Gateway gw;
	/**
	 * Filled once in activate() before the serial number is registered, so tests can look at the
	 * state from before activation.
	 */
	private static String firstState, notYet;
	private static boolean unactivatedSeen;

	/**
	 * A polling condition for waitFor; an IOException it throws counts as not yet, any other
	 * exception ends the wait.
	 */
	interface Check {
		boolean ok() throws Exception;
	}

	@BeforeClass
	public static void activate() throws Exception {
		// The clients name no host or port, so the shared program is stopped and only this class's
		// program answers them.
		Gateway.stopShared();
		portal = new ProcessBuilder("bash", new File(Gateway.HOME, "stubs/portal/start-portal.sh").getPath(),
				"" + Gateway.PORTAL_PORT).redirectErrorStream(true).redirectOutput(new File("target/portal.out")).start();
		// Until the portal listens, portal() throws IOException, which waitFor retries for up to
		// 60 s.
		waitFor("portal stand-in", 60, () -> portal("GET", "/portal/data", null).startsWith("<portal"));
		// The portal forgets the serial number, so the first activation attempt gets
		// activated="false".
		portal("POST", "/portal/release?serialNumber=" + SN, null);
		gw = new Gateway("pgw");
		gw.start();
		Gateway.Client watch = new Gateway.Client("ui", "watch");
		// Confirms the bundles at once rather than waiting for the framework to raise the start
		// level by itself.
		watch.send("<fcml from=\"watch\" to=\"oma\"><confirm_bundles/></fcml>");
		waitFor("pgw started", 20, () -> messages().contains("Starting client pgw"));
		// Read right after pgw starts, and asserted as status waiting in gatewayGetTellsTheState.
		firstState = watch.ask("pgw", "<_gateway.get/>");
		unactivatedSeen = watch.receiveContaining("status=\"unactivated\"", 20000) != null;
		waitFor("activation asked", 20, () -> messages().contains("Activate response: <activate activated=\"false\"/>"));
		// The conf before registration; the activation test checks that it holds no password yet.
		notYet = new String(Files.readAllBytes(new File(gw.run, "fluid-core.conf").toPath()));
		watch.close();
		// Registers the serial number with domain home8 and the other host name, which the gateway
		// must follow.
		portal("POST", "/portal/gateway?serialNumber=" + SN + "&domain=" + D + "&portal_hostname=" + OTHER_HOST, null);
		// Up to 90 s, since the activation restarts the core before it logs in.
		waitFor("login after the activation", 90, () -> messages().contains("Connected to portal"));
	}

	@AfterClass
	public static void stop() throws Exception {
		// gw stays null if activate() failed before creating it.
		if (gw != null)
			gw.stop();
		portal.destroy();
	}

	@Test
	public void activationTakesTheSerialNumberSavesTheCredentialsAndRestartsTheCore() throws Exception {
		// not yet: still unactivated, nothing saved
		assertTrue(unactivatedSeen);
		assertFalse(notYet, notYet.contains("CORE_PGW_PASSWORD"));
		// redirect, then activated at the other host with the serial number the plug-in read
		String record = portal("GET", "/portal/data", null);
		// The portal's record must show this domain and the other host, with the serial number the
		// plug-in sent; the password is captured for the checks below.
		Matcher m = Pattern.compile("<gateway activated=\"true\" domain=\"" + D + "\" password=\"(\\w+)\" portal_hostname=\""
				+ OTHER_HOST + "\" serialNumber=\"" + SN + "\"").matcher(record);
		assertTrue(record, m.find());
		String conf = new String(Files.readAllBytes(new File(gw.run, "fluid-core.conf").toPath()));
		assertTrue(conf, conf.contains("CORE_CONF_DOMAIN=" + D) && conf.contains("CORE_PGW_PASSWORD=" + m.group(1))
				&& conf.contains("CORE_PGW_HOST=" + OTHER_HOST.replace(":", "\\:")));
		String log = new String(Files.readAllBytes(new File(gw.run, "prev_messages").toPath()));
		// The password may not appear in the saved log.
		assertTrue(log.contains("Activated successfully") && !log.contains(m.group(1)));
		Gateway.Client c = new Gateway.Client("ui", "a1");
		// c.init holds what the gateway sent on connecting, which now carries the new domain.
		assertTrue(c.init, c.init.contains("domain=\"" + D + "\""));
		c.close();
	}

	@Test
	public void configSetMovesThePortalAndLostConnectionReconnects() throws Exception {
		Gateway.Client c = new Gateway.Client("ui", "c1");
		String config = c.ask("pgw", "<_config.get/>");
		assertTrue(config, config.contains("hostname=\"" + OTHER_HOST + "\"") && config.contains("scheme=\"http\""));
		// One frame switches to https and drops the connection, so the reconnect that follows uses
		// the new scheme.
		c.send("<fcml from=\"c1\" to=\"pgw\"><_config.set hostname=\"" + HOST + "\" scheme=\"https\"/><lost_connection/></fcml>");
		assertTrue(c.receiveContaining("status=\"connecting\"", 20000) != null);
		// Only the https attempt is checked; connected is awaited after switching back to http.
		waitFor("https login", 20, () -> messages().contains("Connecting to portal https://" + HOST + "/fcp/init"));
		c.send("<fcml from=\"c1\" to=\"pgw\"><_config.set hostname=\"" + HOST + "\" scheme=\"http\"/></fcml>");
		assertTrue(c.receiveContaining("status=\"connected\"", 40000) != null);
		config = c.ask("pgw", "<_config.get/>");
		assertTrue(config, config.contains("hostname=\"" + HOST + "\"") && config.contains("scheme=\"http\""));
		String conf = new String(Files.readAllBytes(new File(gw.run, "fluid-core.conf").toPath()));
		// Host and scheme are saved, the scheme as CORE_PGW_SSL.
		assertTrue(conf, conf.contains("CORE_PGW_HOST=" + HOST.replace(":", "\\:")) && conf.contains("CORE_PGW_SSL=false"));
		c.close();
	}

	@Test
	public void forwardingRules() throws Exception {
		Gateway.Client c = new Gateway.Client("ui", "f1");
		// An alarm, a frame to a local client and another domain, a config broadcast and a plain
		// broadcast, in that order on one connection.
		c.send("<fcml from=\"f1\" type=\"alarm\"><x.o.is v=\"f1\"/></fcml>");
		c.send("<fcml from=\"f1\" to=\"c1@" + D + ",x@elsewhere\"><x.o.is v=\"f2\"/></fcml>");
		c.send("<fcml from=\"f1\" type=\"config\"><x.o.is v=\"f3\"/></fcml>");
		c.send("<fcml from=\"f1\"><x.o.is v=\"f4\"/></fcml>");
		// f4, sent last, is the marker: once it reached the portal the earlier frames had their
		// chance, and only then is the absent alarm f1 checked.
		waitFor("forwarded", 20, () -> portal("GET", "/portal/data", null).contains("v=\"f4\""));
		String got = portal("GET", "/portal/data", null);
		assertFalse(got, got.contains("v=\"f1\""));
		assertTrue(got, got.contains("v=\"f2\"") && got.contains("v=\"f3\""));
		c.close();
	}

	@Test
	public void gatewayGetTellsTheState() throws Exception {
		// firstState was read before any portal contact, while pgw still waited.
		assertTrue(firstState, firstState.contains("_gateway.is_all") && firstState.contains("status=\"waiting\""));
		Gateway.Client c = new Gateway.Client("ui", "g1");
		String state = c.ask("pgw", "<_gateway.get/>");
		assertTrue(state, state.contains("status=\"connected\""));
		c.close();
	}

	@Test
	public void localMessagesForOtherDomainsAndLogBroadcastsReachThePortal() throws Exception {
		Gateway.Client c = new Gateway.Client("ui", "l1");
		c.send("<fcml from=\"l1\" to=\"x@elsewhere\"><x.o.is v=\"l1\"/></fcml>");
		c.send("<fcml from=\"l1\" type=\"log\"><x.o.is v=\"l2\"/></fcml>");
		// Waits for the log broadcast, sent second, then checks the frame for the other domain,
		// sent first.
		waitFor("relayed", 20, () -> portal("GET", "/portal/data", null).contains("<fcml from=\"l1\" type=\"log\"><x.o.is v=\"l2\"/>"));
		assertTrue(portal("GET", "/portal/data", null).contains("<fcml from=\"l1\" to=\"x@elsewhere\"><x.o.is v=\"l1\"/>"));
		c.close();
	}

	@Test
	public void portalMessagesReachLocalClientsAndPgwAnswersThePortal() throws Exception {
		Gateway.Client c = new Gateway.Client("ui", "p1");
		// The portal sends to p1 in this gateway's domain, and the local socket client gets it.
		portal("POST", "/portal/send", "<fcml from=\"console@portal\" to=\"p1@" + D + "\"><x.o.is v=\"p1\"/></fcml>");
		assertTrue(c.receiveContaining("v=\"p1\"", 20000) != null);
		// the tracer (non-ASCII) comes back as it was sent
		toPgw("<_gateway.get/>");
		waitFor("pgw's answer", 20, () -> portal("GET", "/portal/data", null)
				.matches(".*<fcml _tracer=\"p\u00e9\" from=\"pgw@" + D + "\" to=\"console@portal\"><" + D + ".pgw._gateway.is_all status=\"connected\".*"));
		c.close();
	}

	@Test
	public void serialNumberGetAnswersFromTheDeviceFile() throws Exception {
		Gateway.Client c = new Gateway.Client("ui", "s1");
		String reply = c.ask("serialnumber", "<_serial_number.get/>");
		assertTrue(reply, reply.contains("serial_number=\"" + SN + "\""));
		c.close();
	}

	@Test
	public void sessionKeyGetAndSetAsLaunchUsesThem() throws Exception {
		Gateway.Client c = new Gateway.Client("ui", "k1");
		String before = key(c.ask("sessionkey", "<_session_key.get/>"));
		// The 303 Location of /launch must carry the serial number and a session key for the moved
		// host HOST.
		String launch = launch();
		assertTrue(launch, launch.startsWith("https://" + HOST + "/?serialNumber=" + SN + "&sessionKey="));
		String launched = key(launch);
		// The launch creates a new key, which sessionkey then reports.
		assertNotEquals(before, launched);
		// the launch's client to sessionkey has left the router
		assertFalse(c.ask("router", "<get/>").contains("router.launch."));
		assertEquals(launched, key(c.ask("sessionkey", "<_session_key.get/>")));
		// every new key has 24 hex digits
		Set keys = new HashSet();
		// Forty set calls must give forty distinct keys, each checked by key() to be 24 lowercase
		// hex digits.
		for (int i = 0; i < 40; i++)
			keys.add(key(c.ask("sessionkey", "<_session_key.set/>")));
		assertEquals(40, keys.size());
		c.close();
	}

	@Test
	public void subscribeAndUnsubscribeByType() throws Exception {
		Gateway.Client c = new Gateway.Client("ui", "u1");
		// The portal subscribes pgw to two types; the 2 s sleep lets the subscription take effect
		// before the door broadcast.
		toPgw("<subscribe types=\"alarm,door\"/>");
		Thread.sleep(2000);
		c.send("<fcml from=\"u1\" type=\"door\"><x.o.is v=\"u1\"/></fcml>");
		// A subscribed frame is forwarded addressed to console@portal, the subscriber.
		waitFor("subscribed", 20, () -> portal("GET", "/portal/data", null).contains("<fcml from=\"u1\" to=\"console@portal\" type=\"door\"><x.o.is v=\"u1\"/>"));
		toPgw("<unsubscribe types=\"alarm,door\"/>");
		Thread.sleep(2000);
		c.send("<fcml from=\"u1\" type=\"door\"><x.o.is v=\"u2\"/></fcml>");
		// u3, to another domain, is forwarded regardless and serves as the marker sent after u2.
		c.send("<fcml from=\"u1\" to=\"x@elsewhere\"><x.o.is v=\"u3\"/></fcml>");
		waitFor("marker", 20, () -> portal("GET", "/portal/data", null).contains("v=\"u3\""));
		assertFalse(portal("GET", "/portal/data", null).contains("v=\"u2\""));
		c.close();
	}

	/** Runs before the last: the page's trigger makes the portal deactivate the gateway, which activates again. */
	@Test
	public void viaTheDeactivatePageTheGatewayDeactivatesAndActivatesAgain() throws Exception {
		String before = password();
		// The page must answer with a cp document of status 200.
		assertTrue(Gateway.http("GET", "/deactivate", null, null).contains("<cp><status>200</status></cp>"));
		waitFor("deactivated at the portal", 30, () -> portal("GET", "/portal/data", null).contains("to=\"deactivate@portal\"><deactivate activated=\"false\"/>"));
		// the trigger carried this gateway's password
		assertTrue(portal("GET", "/portal/data", null).contains("<deactivateTrig auth=\"" + before + "\"/>"));
		File conf = new File(gw.run, "fluid-core.conf");
		// The portal gives a new password on activating again; seeing it in the conf means the
		// gateway saved it.
		waitFor("activated again", 90, () -> password() != null && !password().equals(before)
				&& new String(Files.readAllBytes(conf.toPath())).contains("CORE_PGW_PASSWORD=" + password()));
		// Each try opens a new client, since the restart closes the old one, and a 5 s receive
		// keeps each try short.
		waitFor("connected again", 60, () -> {
			Gateway.Client c = new Gateway.Client("ui", "v1");
			// the core restarts once more when the activation is saved: a short wait for each try
			c.send("<fcml from=\"v1\" to=\"pgw\"><_gateway.get/></fcml>");
			String state = c.receiveContaining("_gateway.is", 5000);
			c.close();
			return state != null && state.contains("status=\"connected\"");
		});
	}

	private static String password() throws IOException {
		// Null until the portal's record shows this domain activated with a password.
		Matcher m = Pattern.compile("<gateway activated=\"true\" domain=\"" + D + "\" password=\"(\\w+)\"").matcher(portal("GET", "/portal/data", null));
		return m.find() ? m.group(1) : null;
	}

	/** Runs last (name order): the portal forgets the gateway, which gets a deactivate reply. */
	@Test
	public void wipesTheCredentialsOnADeactivateReply() throws Exception {
		// The portal forgets the gateway, so its next contact gets the deactivate reply.
		portal("POST", "/portal/release?serialNumber=" + SN, null);
		File conf = new File(gw.run, "fluid-core.conf");
		waitFor("credentials wiped", 40, () -> !new String(Files.readAllBytes(conf.toPath())).contains("CORE_PGW_PASSWORD"));
		waitFor("activation again", 30, () -> messages().contains("Activate response: <activate activated=\"false\"/>"));
		// With the credentials wiped, the domain is gone from the conf too.
		assertFalse(new String(Files.readAllBytes(conf.toPath())).contains("CORE_CONF_DOMAIN"));
	}

	private static String key(String reply) {
		Matcher m = KEY.matcher(reply);
		// Fails unless the key is 24 lowercase hex digits; sessionKey="0123456789abcdef01234567"
		// yields that value.
		assertTrue(reply, m.find() && m.group(1).matches("[0-9a-f]{24}"));
		return m.group(1);
	}

	private static String launch() throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + Gateway.HTTP_PORT + "/launch").openConnection();
		// Redirects stay off so the 303 and its Location header can be read instead of being
		// followed.
		c.setInstanceFollowRedirects(false);
		assertEquals(303, c.getResponseCode());
		return c.getHeaderField("Location");
	}

	private static void toPgw(String children) throws IOException {
		// Every frame from the portal to pgw carries the non-ASCII tracer, which pgw's answer must
		// repeat.
		portal("POST", "/portal/send", "<fcml from=\"console@portal\" to=\"pgw@" + D + "\" _tracer=\"p\u00e9\">" + children + "</fcml>");
	}

	private static String messages() throws IOException {
		File f = new File(gw.run, "messages");
		// A missing file reads as empty so waitFor just keeps polling.
		return f.exists() ? new String(Files.readAllBytes(f.toPath()), "UTF-8") : "";
	}

	static String portal(String method, String path, String body) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + Gateway.PORTAL_PORT + path).openConnection();
		c.setRequestMethod(method);
		// The body goes out as UTF-8 only when given; getInputStream throws IOException on a
		// refused connection or an error status, which waitFor treats as not yet.
		if (body != null) {
			c.setDoOutput(true);
			OutputStream out = c.getOutputStream();
			out.write(body.getBytes("UTF-8"));
			out.close();
		}
		return Gateway.read(c.getInputStream(), -1);
	}

	static void waitFor(String what, int seconds, Check check) throws Exception {
		// Checks every 300 ms until the deadline; seconds * 1000L keeps the product a long.
		for (long end = System.currentTimeMillis() + seconds * 1000L; System.currentTimeMillis() < end; Thread.sleep(300))
			try {
				if (check.ok())
					return;
			}
			catch (IOException e) {
				// not up yet
			}
		// fail names what was awaited and how long, e.g. "forwarded: not within 20 s".
		fail(what + ": not within " + seconds + " s");
	}
}
