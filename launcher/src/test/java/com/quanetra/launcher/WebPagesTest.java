package com.quanetra.launcher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The web pages and servlets of the started program, with the driver stand-ins connected. */
public class WebPagesTest {
	static Gateway gw;
	private static final List drivers = new ArrayList();

	@BeforeClass
	public static void start() throws Exception {
		gw = Gateway.shared();
		// Each call blocks until the router knows that driver, so the tests run with all four
		// connected.
		driver("ipc", "socket");
		driver("lon1", "socket");
		driver("zwave1", "socket");
		driver("zigbee", "http");
	}

	@AfterClass
	public static void stopDrivers() {
		for (int i = 0; i < drivers.size(); i++)
			((Process) drivers.get(i)).destroy();
	}

	/** Starts the driver stand-in NAME as a user does and waits until the router lists it. */
	static void driver(String name, String pipe) throws Exception {
		ProcessBuilder pb = new ProcessBuilder("bash", new File(Gateway.HOME, "stubs/driver/start-driver.sh").getPath(), name, pipe);
		pb.redirectErrorStream(true);
		pb.redirectOutput(new File(gw.run.getParentFile(), "driver-" + name + ".out"));
		drivers.add(pb.start());
		// A throwaway ui client named drv plus NAME asks the router up to 100 times, 200 ms apart
		// (about 20 s), until router.NAME.is_all shows; it returns even if the driver never
		// appears.
		Gateway.Client c = new Gateway.Client("ui", "drv" + name);
		for (int i = 0; i < 100 && !c.ask("router", "<get/>").contains("router." + name + ".is_all"); i++)
			Thread.sleep(200);
		c.close();
	}

	/** GET (or POST of form fields) on /config?page=PAGE in one session. */
	static String page(String page, String form) throws Exception {
		// A null form makes a GET; otherwise the form is POSTed, and cookie, null until the
		// network form test sets it, keeps the calls in one session.
		return Gateway.http(form == null ? "GET" : "POST", "/config?page=" + page, form, cookie);
	}

	/**
	 * Set from Gateway.lastCookie by the network form test; before that page sends no cookie.
	 */
	static String cookie;

	/** A request with a raw body; returns status, Location and body, one a line. */
	static String call(String path, String type, byte[] body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + Gateway.HTTP_PORT + path).openConnection();
		// Redirects are not followed so a 303 and its Location stay visible, as the /launch checks
		// need.
		c.setInstanceFollowRedirects(false);
		if (body != null) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", type);
			c.getOutputStream().write(body);
		}
		int status = c.getResponseCode();
		// From 400 on the body comes from the error stream, and a null stream gives an empty body;
		// an absent Location header prints as the text null, so a plain page reads 200, null, then
		// the body.
		InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
		return status + "\n" + c.getHeaderField("Location") + "\n" + (in == null ? "" : Gateway.read(in, -1));
	}

	/**
	 * One part named jar with the given filename, the raw bytes, then the closing --XyZ--; callers
	 * must name the same boundary XyZ in Content-Type. Headers are ISO-8859-1, one byte per char.
	 */
	static byte[] multipart(String filename, byte[] data) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(("--XyZ\r\nContent-Disposition: form-data; name=\"jar\"; filename=\"" + filename
				+ "\"\r\nContent-Type: application/java-archive\r\n\r\n").getBytes("ISO-8859-1"));
		out.write(data);
		out.write("\r\n--XyZ--\r\n".getBytes("ISO-8859-1"));
		return out.toByteArray();
	}

	/** A local HTTP listener on PORT (0: any) answering every request with REPLY, recording the request bodies (and cookies). */
	static HttpServer listener(int port, final String reply, final List bodies) throws Exception {
		// Port 0 lets the system pick a free port, which callers read back from getAddress.
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange x) throws java.io.IOException {
				String cookie = x.getRequestHeaders().getFirst("Cookie");
				// Each request adds one entry: the path, a space, the body, and then cookie plus
				// the Cookie header if one came; the fhp test compares the whole list.
				bodies.add(x.getRequestURI().getPath() + " " + Gateway.read(x.getRequestBody(), -1) + (cookie != null ? " cookie " + cookie : ""));
				x.sendResponseHeaders(200, reply.length());
				OutputStream o = x.getResponseBody();
				o.write(reply.getBytes());
				o.close();
			}
		});
		server.start();
		return server;
	}

	static String waitFor(String page, String text, boolean present) throws Exception {
		String p = "";
		// Reloads up to 40 times, 250 ms apart (about 10 s), until the text's presence matches
		// present, and returns the last page either way.
		for (int i = 0; i < 40 && p.contains(text) != present; i++, Thread.sleep(250))
			p = page(page, null);
		return p;
	}

	@Test
	public void aboutShowsTheVersionsAndTheMenuOfConnectedDrivers() throws Exception {
		String p = page("about", null);
		assertTrue(p, p.contains("<td>core</td><td>1.0.0</td>") && p.contains("Unactivated"));
		assertTrue(p, p.contains("?page=cams") && p.contains("?page=lon") && p.contains("?page=zwave") && p.contains("?page=zigbee"));
	}

	@Test
	public void configPagesAreTitledWithTheManufacturerAndModel() throws Exception {
		String p = page("about", null);
		assertTrue(p, p.contains("<title>Quanetra Home gateway Configuration</title>"));
	}

	@Test
	public void osgiToggleChangesTheFrameworkStartLevelThroughOma() throws Exception {
		String p = page("osgi", null);
		assertTrue(p, p.contains("<td>com.quanetra.core</td><td>1.0.0</td><td>active</td>"));
		// Reads the one character after Toggle to, the level the button offers; Toggle to 2 gives
		// 2, which is posted back.
		String level = p.substring(p.indexOf("Toggle to ") + 10, p.indexOf("Toggle to ") + 11);
		page("osgi", "startlevel=Toggle+to+" + level);
		// The level changes through oma, not at once, so the page is reloaded until it reports the
		// new level.
		assertTrue(waitFor("osgi", "Framework startlevel is " + level + ".", true).contains("is " + level + "."));
		// a start or stop posted for a bundle that is gone shows the page again
		assertTrue(page("osgi", "4hm_gone=stop").startsWith("200"));
	}

	@Test
	public void networkFormPostedFromPlainConfigSavesTheStaticSettings() throws Exception {
		page("network", null);
		// Keeps the session cookie of this GET for this test and every later page call.
		cookie = Gateway.lastCookie;
		// the page shown on plain /config comes from the session; its form carries the page
		String p = Gateway.http("GET", "/config", null, cookie);
		assertTrue(p, p.contains("<form action=\"?page=network\" method=post>") && p.contains("dns servers"));
		Gateway.http("POST", "/config?page=network", "dhcptoggle=dhcpoff&newip=10.1.2.3&newsm=255.255.255.0&newgw=10.1.2.1"
				+ "&newdns1=10.1.2.53&newdns2=10.1.2.54&saveipconfig=submit", cookie);
		// dhcpoff writes DHCP=DISABLED, and the other fields follow in a fixed order, one
		// KEY=value line each.
		assertEquals("DHCP=DISABLED\nIP=10.1.2.3\nSUBNETMASK=255.255.255.0\nGATEWAY=10.1.2.1\nDNS1=10.1.2.53\nDNS2=10.1.2.54\n", staticIp());
		// The save also logs a network restart in the device's network.log.
		assertTrue(new String(Files.readAllBytes(new File(gw.run, "device/log/network.log").toPath())).contains("network restart"));
	}

	@Test
	public void networkStatusListsThisMachinesDnsServerAndDefaultGateway() throws Exception {
		String dns = "", gateway = "";
		// Expected values: the first nameserver of this machine's resolv.conf and the second
		// column of the route -n line for 0.0.0.0.
		for (String l : Files.readAllLines(new File("/etc/resolv.conf").toPath()))
			if (dns.length() == 0 && l.trim().startsWith("nameserver"))
				dns = l.trim().split("\\s+")[1];
		Process route = new ProcessBuilder("route", "-n").start();
		for (String l : Gateway.read(route.getInputStream(), -1).split("\n"))
			if (l.startsWith("0.0.0.0 "))
				gateway = l.split("\\s+")[1];
		String p = page("network", null);
		assertTrue(p, p.contains("<tr><td>dns1</td><td>" + dns + "</td></tr>")
				&& p.contains("default gateway</th></tr>\n<tr><td>ip address</td><td>" + gateway + "</td></tr>"));
	}

	/** Runs the shell command CMD in the started program's mount namespace, where it sees the device's files. */
	static void onDevice(String cmd) throws Exception {
		// pgrep finds the program by its -Dquanetra.run=<run> argument; the [-] bracket keeps the
		// pattern from matching the sh line that carries it, and nsenter -m runs cmd in that
		// process's mount namespace. cmd is wrapped in single quotes, so it must not hold one
		// itself.
		new ProcessBuilder("sh", "-c", "nsenter -t $(pgrep -f '[-]Dquanetra.run=" + gw.run + " ') -m sh -c '" + cmd + "'").start().waitFor();
	}

	@Test
	public void networkStatusShowsEmptyDnsRowsWithoutNameServers() throws Exception {
		// Backs up and empties the device's resolv.conf, loads the page, and restores the file
		// before asserting, so a failed check does not leave it empty.
		onDevice("cp /etc/resolv.conf /etc/resolv.was && : > /etc/resolv.conf");
		String p = page("network", null);
		onDevice("mv /etc/resolv.was /etc/resolv.conf");
		assertTrue(p, p.contains("<tr><td>dns1</td><td></td></tr>") && p.contains("</html>"));
	}

	static String staticIp() throws Exception {
		return new String(Files.readAllBytes(new File(gw.run, "device/etc/staticip.conf").toPath()));
	}

	@Test
	public void staticIpRules() throws Exception {
		// The file as earlier tests left it; its first line is the DHCP setting kept below.
		String before = staticIp();
		// an invalid address or mask saves nothing
		page("network", "newip=10.1.2.300&newsm=255.255.255.0&saveipconfig=submit");
		// The mask 255.255 has only two parts.
		page("network", "newip=10.9.9.9&newsm=255.255&saveipconfig=submit");
		assertEquals(before, staticIp());
		// an invalid gateway or DNS server is saved blank; without dhcptoggle DHCP stays as it was
		page("network", "newip=10.4.5.6&newsm=255.255.0.0&newgw=10.4.5&newdns1=1.2.3.4.5&newdns2=8.8.4.4&saveipconfig=submit");
		// Keeps the first line with its newline, such as DHCP=DISABLED, which the save must leave
		// as it is when dhcptoggle is missing.
		String dhcp = before.substring(0, before.indexOf('\n') + 1);
		assertEquals(dhcp + "IP=10.4.5.6\nSUBNETMASK=255.255.0.0\nGATEWAY=\nDNS1=\nDNS2=8.8.4.4\n", staticIp());
		// the form is filled from the file
		String p = page("network", null);
		assertTrue(p, p.contains("name=newip value=\"10.4.5.6\"") && p.contains("name=newdns2 value=\"8.8.4.4\""));
	}

	@Test
	public void systemSetsTheTimeZoneThroughVnsAndTss() throws Exception {
		page("system", "time_zone=EST");
		// The zone goes through vns and tss before the page shows it, so the page is reloaded
		// until EST is the first option.
		String p = waitFor("system", "<option>EST</option>\n<option>", true);
		assertTrue(p, p.contains("<select name=\"time_zone\">\n<option>EST</option>") && p.contains("name=\"portal_url\""));
	}

	@Test
	public void upgradeUploadsTheJarAndRunsItThroughJrs() throws Exception {
		// Opened before the upload so it is connected when the page sends its run message to jrs.
		Gateway.Client tap = new Gateway.Client("tap", "uptap");
		// Four bytes only, the start of a zip header, so the upload is not a usable jar.
		String p = call("/config?page=upgrade", "multipart/form-data; boundary=XyZ", multipart("up.jar", new byte[] { 'P', 'K', 3, 4 }));
		// the page follows the run: uploaded, then jrs's status for this file that is no jar
		assertTrue(p, p.contains("File uploaded") || p.contains("Error Downloading"));
		String run = tap.receiveContaining("<run ", 10000);
		tap.close();
		assertTrue(run, run.contains("to=\"jrs") && run.contains("url=\"file://" + gw.run.getPath() + "/up.jar\""));
	}

	@Test
	public void uploadRules() throws Exception {
		byte[] data = new byte[600];
		// 7 and 256 share no factor, so 600 values of i*7 cut to a byte include every byte value;
		// the CR LF at 10 and 11 must not be taken for a boundary.
		for (int i = 0; i < data.length; i++)
			data[i] = (byte) (i * 7);
		data[10] = '\r';
		data[11] = '\n';
		// the jar servlet saves the file byte for byte under its base name in the temp folder
		String r = call("/jar", "multipart/form-data; boundary=XyZ", multipart("C:\\dir\\bin.jar", data));
		assertTrue(r, r.contains("<cp><status>200</status></cp>"));
		assertArrayEquals(data, Files.readAllBytes(new File(gw.run, "bin.jar").toPath()));
		// The leading ../../ is dropped as well, so up2.jar lands in the run folder and not above
		// it.
		call("/jar", "multipart/form-data; boundary=XyZ", multipart("../../up2.jar", data));
		assertArrayEquals(data, Files.readAllBytes(new File(gw.run, "up2.jar").toPath()));
	}

	@Test
	public void loggingTurnsDebugOnSavesItAndShowsTheLog() throws Exception {
		File conf = new File(gw.run, "fluid-core.conf");
		// Turn On then Save writes CORE_LOGGING_LEVEL=4 to fluid-core.conf; Turn Off then Forget
		// takes the key out again.
		page("log", "logLevel=Turn+On");
		String p = page("log", "logLevel=Save");
		assertTrue(p, p.contains("Debug is On") && p.contains("Log level now persistent"));
		assertTrue(new String(Files.readAllBytes(conf.toPath())).contains("CORE_LOGGING_LEVEL=4"));
		page("log", "logLevel=Turn+Off");
		p = page("log", "logLevel=Forget");
		assertTrue(p, p.contains("Debug is Off") && p.contains("Log level now transient") && p.contains("INFO : "));
		assertFalse(new String(Files.readAllBytes(conf.toPath())).contains("CORE_LOGGING_LEVEL"));
		// Choosing 8000 makes it the first option, ahead of 2000.
		assertTrue(page("log", "maxMsgs=8000").contains("<option>8000</option>\n<option>2000"));
	}

	@Test
	public void camerasSetTheCameraNameAndPassword() throws Exception {
		assertTrue(page("cams", null).contains("<td>Front door</td>"));
		page("cams", "cam1.name=admin&cam1.pass=s3cret&cameraset=save");
		String p = page("cams", null);
		assertTrue(p, p.contains("name=\"cam1.name\" value=\"admin\"") && p.contains("name=\"cam1.pass\" value=\"s3cret\""));
	}

	@Test
	public void lonWorksSwitchesADeviceOn() throws Exception {
		// Posts lon=on for switch1; the next load must show the Lamp row as active with state on.
		page("lon", "lon=on&object=switch1");
		String p = page("lon", null);
		assertTrue(p, p.contains("<td>Lamp</td>\n<td>switch</td>\n<td>true</td>\n<td>on</td>"));
	}

	@Test
	public void zwaveModeCommandRunsUntilCancelledAndOnOffSetsADevice() throws Exception {
		assertTrue(page("zwave", null).contains("Home ID: 00C0FFEE"));
		String p = page("zwave", "zcmd=rediscover");
		assertTrue(p, p.contains("rediscover started") && p.contains("value=\"cancel\"") && p.contains("content=\"2\""));
		p = page("zwave", "zcmd=cancel");
		assertTrue(p, p.contains("value=\"add\"") && !p.contains("content=\"2\""));
		page("zwave", "zcmd=on&object=dimmer1");
		assertTrue(page("zwave", null).contains("<td>Dimmer</td>\n<td>dimmer</td>\n<td>true</td>\n<td>on</td>"));
	}

	@Test
	public void zigbeeCommandRefreshesUntilTheDriverIsBackInControl() throws Exception {
		// the zigbee stand-in is connected through the http pipe
		assertTrue(page("zigbee", null).contains("Pan ID: 1a2b Node ID: 0000 Channel: 15"));
		assertTrue(page("zigbee", "zigcmd=form").contains("content=\"2\""));
		assertFalse(waitFor("zigbee", "content=\"2\"", false).contains("content=\"2\""));
		page("zigbee", "zigcmd=on&object=switch1");
		assertTrue(page("zigbee", null).contains("<td>Lamp</td>\n<td>switch</td>\n<td>true</td>\n<td>on</td>"));
	}

	@Test
	public void configGetWithFormFieldsOnlyShowsThePage() throws Exception {
		// A GET with form fields on the query only renders the page, so maxMsgs 3000 is not
		// applied and does not show as an option.
		String p = Gateway.http("GET", "/config?page=log&maxMsgs=3000", null, null);
		assertTrue(p, p.contains("Max lines") && !p.contains("<option>3000</option>"));
	}

	@Test
	public void fhpProxiesToThePortalHostOnly() throws Exception {
		List bodies = new ArrayList();
		// Both listeners record into the same list; only the one on Gateway.PORTAL_PORT is the
		// portal host.
		HttpServer portal = listener(Gateway.PORTAL_PORT, "proxied", bodies), other = listener(0, "other", bodies);
		// The recorded entry must be /x with a=1 as its text and the session cookie s=1 passed on.
		String r = Gateway.http("GET", "/fhp/http://localhost:" + Gateway.PORTAL_PORT + "/x?a=1", null, "s=1");
		// A host on any other port gets 403, so the second listener records nothing.
		String o = call("/fhp/http://localhost:" + other.getAddress().getPort() + "/y", null, null);
		portal.stop(0);
		other.stop(0);
		assertTrue(r, r.startsWith("200") && r.endsWith("proxied"));
		assertTrue(o, o.startsWith("403"));
		assertEquals("[/x a=1 cookie s=1]", bodies.toString());
	}

	/** Posts the form to /mfgtest and returns the page once no test is running. */
	static String mfgtest(String form) throws Exception {
		call("/mfgtest", "application/x-www-form-urlencoded", form.getBytes());
		String p = "";
		// Polls every 500 ms, up to 60 times (30 s), while the page is empty or says Running; p
		// starts empty, so the first pass always loads.
		for (int i = 0; i < 60 && (p.indexOf("Running") >= 0 || p.length() == 0); i++, Thread.sleep(500))
			p = call("/mfgtest", null, null);
		return p;
	}

	@Test
	public void mfgTestReportsAbsentHardwareAndReachesTheLonDriver() throws Exception {
		assertTrue(call("/mfgtest", null, null).contains("Manufacturing Test"));
		Gateway.Client c = new Gateway.Client("ui", "mfglon");
		// Sets and reads the dimmer straight on lon1 to check the link before the page's tests
		// run.
		assertTrue(c.ask("lon1", "<dimmer1.set brightness=\"40\"/><dimmer1.get/>").contains("brightness=\"40\""));
		String p = mfgtest("test4=x&test5=x");
		assertTrue(p, p.contains("name=\"test4\" style=\"width:100%\"/></td><td>Failed"));
		assertTrue(p, p.contains("name=\"test5\" style=\"width:100%\"/></td><td>Passed"));
		// the test set the dimmer to 100, then to 0
		String d = c.ask("lon1", "<dimmer1.get/>");
		c.close();
		assertTrue(d, d.contains("brightness=\"0\""));
	}

	@Test
	public void mfgTestEthernetPassesWithTheDevicesPing() throws Exception {
		assertTrue(mfgtest("test2=x").contains("name=\"test2\" style=\"width:100%\"/></td><td>Passed"));
	}

	@Test
	public void mfgTestZwavePassesOnTheDriversSelfTest() throws Exception {
		assertTrue(mfgtest("test6=x").contains("name=\"test6\" style=\"width:100%\"/></td><td>Passed"));
	}

	@Test
	public void mfgTestAllPassesTheLonWorksAndZwaveTestsTogether() throws Exception {
		// both tests talk to the drivers over the page's one connection to the core
		String p = mfgtest("testall=Test+All");
		assertTrue(p, p.contains("name=\"test5\" style=\"width:100%\"/></td><td>Passed"));
		assertTrue(p, p.contains("name=\"test6\" style=\"width:100%\"/></td><td>Passed"));
	}

	@Test
	public void mfgTestConnectsAgainAfterTheCoreRestarts() throws Exception {
		mfgtest("test6=x");
		// Counts the registration lines before the reboot, so waitForRestart can wait for one
		// more.
		int before = WebRestartTest.count(gw.log());
		assertTrue(page("system", "reboot=reboot").contains("Rebooting"));
		WebRestartTest.waitForRestart(gw, before);
		// the restart dropped the drivers too
		start();
		// the test that meets the dropped connection fails; the next one connects again
		mfgtest("test6=x");
		assertTrue(mfgtest("test6=x").contains("name=\"test6\" style=\"width:100%\"/></td><td>Passed"));
	}

	@Test
	public void mfgTestSettingsShowAndSetTheMacAndHomeId() throws Exception {
		// The MAC is shown as six lowercase hex pairs joined by colons.
		assertTrue(call("/mfgtest", null, null).matches("(?s).*Current MAC Address: ([0-9a-f]{2}:){5}[0-9a-f]{2}\n.*"));
		mfgtest("setmac=Set&mac=00-11-22-33-44-5A");
		String p = mfgtest("sethid=Set&hid=0123ABCD");
		// A MAC posted with dashes and an uppercase A comes back as 00:11:22:33:44:5a, while the
		// home id keeps its case.
		assertTrue(p, p.contains("Current MAC Address: 00:11:22:33:44:5a\n") && p.contains("Current Z-Wave Home ID: 0123ABCD\n"));
	}
}
