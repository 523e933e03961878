/*
 * Tests the jrs, ndw, devices and oma services of the shared gateway over socket clients, plus one
 * HTTP upload. The class setup compiles a small class with the running JDK's javac into four jars
 * in target/i7, where only nomain7.jar lacks a main class. It signs run7.jar and nomain7.jar with
 * the key whose certificate is placed in the gateway's run folder, signs other7.jar with a second
 * key and leaves unsigned7.jar unsigned. Helpers send frames with an optional wait, poll until a
 * reply shows a text, read jrs's final status for a jar and pull oma's bundle id out of a frame.
 */
package com.quanetra.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

/** The jar runner, new-device watcher, devices and bundle management services in the started program. */
public class JrsNdwDevicesOmaTest {
	static final File DIR = new File("target/i7").getAbsoluteFile();
	private static Gateway gw;

	@BeforeClass
	public static void start() throws Exception {
		gw = Gateway.shared();
		// The folder is wiped so the keystores are made fresh and no output from an earlier run
		// remains.
		Gateway.deleteTree(DIR);
		new File(DIR, "t").mkdirs();
		// a jar whose run(String[]) waits, then leaves <jar>.ran holding the URL it was given
		Files.write(new File(DIR, "t/Run7.java").toPath(), ("package t; public class Run7 { public static int run(String[] a) throws Exception {"
				+ " Thread.sleep(20000); java.nio.file.Files.write(java.nio.file.Paths.get(a[0].substring(7) + \".ran\"), a[0].getBytes()); return 0; } }").getBytes());
		// Compiled for the Java 8 class format.
		tool("javac", "--release", "8", "t/Run7.java");
		tool("jar", "cfe", "run7.jar", "t.Run7", "t/Run7.class");
		tool("jar", "cfe", "unsigned7.jar", "t.Run7", "t/Run7.class");
		tool("jar", "cfe", "other7.jar", "t.Run7", "t/Run7.class");
		// The same class without an entry point, which jrs must refuse with 406.
		tool("jar", "cf", "nomain7.jar", "t/Run7.class");
		// a key made for this test; its certificate is the pinned ./4hm.cer of the started program
		for (String ks : new String[] { "ks7", "other" })
			tool("keytool", "-genkeypair", "-alias", "k", "-keyalg", "RSA", "-dname", "CN=" + ks, "-validity", "2", "-keystore", ks,
					"-storetype", "PKCS12", "-storepass", "secret7", "-keypass", "secret7");
		// The certificate goes into the run folder of the already running shared gateway.
		tool("keytool", "-exportcert", "-alias", "k", "-keystore", "ks7", "-storepass", "secret7", "-file", new File(gw.run, "4hm.cer").getPath());
		tool("jarsigner", "-keystore", "ks7", "-storepass", "secret7", "run7.jar", "k");
		tool("jarsigner", "-keystore", "ks7", "-storepass", "secret7", "nomain7.jar", "k");
		tool("jarsigner", "-keystore", "other", "-storepass", "secret7", "other7.jar", "k");
	}

	static void tool(String... cmd) throws Exception {
		// The tool is taken from the running JDK's bin folder rather than from the search path.
		cmd[0] = new File(System.getProperty("java.home"), "bin/" + cmd[0]).getPath();
		Process p = new ProcessBuilder(cmd).directory(DIR).redirectErrorStream(true).start();
		// All output is read before waitFor, so a full pipe cannot stall the tool; it becomes the
		// failure message when the exit code is not 0.
		String out = Gateway.read(p.getInputStream(), -1);
		assertEquals(out, 0, p.waitFor());
	}

	/** A bundle of only a manifest; returns its file: URL. */
	static String bundle(String file, String name, String version) throws Exception {
		Manifest m = new Manifest();
		m.getMainAttributes().putValue("Manifest-Version", "1.0");
		m.getMainAttributes().putValue("Bundle-ManifestVersion", "2");
		m.getMainAttributes().putValue("Bundle-SymbolicName", name);
		m.getMainAttributes().putValue("Bundle-Version", version);
		File f = new File(DIR, file);
		// Closing the stream at once leaves a jar holding the manifest and nothing else.
		new JarOutputStream(new FileOutputStream(f), m).close();
		return f.toURI().toString();
	}

	static String url(String jar) {
		return "file://" + new File(DIR, jar).getPath();
	}

	/** Sends (to null: a broadcast); returns the first frame then received that contains the text. */
	static String send(Gateway.Client c, String to, String children, String text) throws Exception {
		String from = c.init.replaceAll(".*name=\"([^\"]*)\".*", "$1");
		// With to null the envelope carries no to attribute, which goes out as a broadcast.
		c.send("<fcml from=\"" + from + "\"" + (to == null ? "" : " to=\"" + to + "\"") + ">" + children + "</fcml>");
		return text == null ? null : c.receiveContaining(text, 30000);
	}

	/** Asks until the reply contains the text (bundle events come a moment later); returns the reply. */
	static String until(Gateway.Client c, String to, String request, String text) throws Exception {
		String r = c.ask(to, request);
		// Asks again every 500 ms for up to 60 s; ask can itself return null after waiting for its
		// tracer.
		for (long end = System.currentTimeMillis() + 60000; (r == null || !r.contains(text)) && System.currentTimeMillis() < end;) {
			Thread.sleep(500);
			r = c.ask(to, request);
		}
		assertTrue(r, r != null && r.contains(text));
		return r;
	}

	/** The final status jrs broadcasts for the named jar. */
	static int finalStatus(Gateway.Client c, String jar) throws Exception {
		// Each jrs.jar.is frame may take up to 40 s; statuses for this jar starting with 10, like
		// the 102 and 103 seen while it runs, are skipped, and -1 means the frames stopped first.
		for (String f; (f = c.receiveContaining("jrs.jar.is", 40000)) != null;) {
			Matcher m = Pattern.compile("status=\"(\\d+)\"").matcher(f);
			if (f.contains(jar) && m.find() && !m.group(1).startsWith("10"))
				return Integer.parseInt(m.group(1));
		}
		return -1;
	}

	static String id(String frame) {
		// From a frame such as oma.bundle12.is_new this yields bundle12.
		Matcher m = Pattern.compile("oma\\.(bundle\\d+)\\.").matcher(frame);
		assertTrue(frame, m.find());
		return m.group(1);
	}

	@Test
	public void jrsRunsASignedJarAndReportsItsProgress() throws Exception {
		// The log file is written into the run folder first, so the later _log.get has known text
		// to return.
		Files.write(new File(gw.run, "jrs.log").toPath(), "jrs log 7".getBytes());
		Gateway.Client c = new Gateway.Client("ui", "jrs7");
		send(c, "jrs", "<run url=\"" + url("run7.jar") + "\"/>", null);
		assertNotNull(c.receiveContaining("status=\"102\"", 30000));
		assertNotNull(c.receiveContaining("status=\"103\"", 30000));
		String got = c.ask("jrs", "<jar.get/>");
		// Asked while the jar still sleeps, jrs lists it with status 103.
		assertTrue(got, got.contains("url=\"" + url("run7.jar") + "\" status=\"103\""));
		assertEquals(200, finalStatus(c, "run7.jar"));
		// The .ran file holds the URL jrs passed as the jar's first argument.
		assertEquals(url("run7.jar"), new String(Files.readAllBytes(new File(DIR, "run7.jar.ran").toPath())));
		assertTrue(c.ask("jrs", "<_log.get/>").contains("jrs log 7"));
		c.close();
	}

	@Test
	public void jrsRefusesJarsItCannotVerifyOrRun() throws Exception {
		Gateway.Client c = new Gateway.Client("ui", "jrs8");
		// the upload servlet saves the jar and has jrs run it; an unsigned jar is refused
		byte[] jar = Files.readAllBytes(new File(DIR, "unsigned7.jar").toPath());
		HttpURLConnection h = (HttpURLConnection) new URL("http://localhost:" + Gateway.HTTP_PORT + "/jar").openConnection();
		h.setDoOutput(true);
		// A multipart body with a single part named jar and the boundary b7b7.
		h.setRequestProperty("Content-Type", "multipart/form-data; boundary=b7b7");
		OutputStream out = h.getOutputStream();
		out.write("--b7b7\r\nContent-Disposition: form-data; name=\"jar\"; filename=\"unsigned7.jar\"\r\nContent-Type: application/java-archive\r\n\r\n".getBytes());
		out.write(jar);
		out.write("\r\n--b7b7--\r\n".getBytes());
		// The upload itself succeeds; the refusal shows only in jrs's final status for the jar.
		assertEquals(200, h.getResponseCode());
		assertEquals(404, finalStatus(c, "unsigned7.jar"));
		send(c, "jrs", "<run url=\"" + url("other7.jar") + "\"/>", null);
		// Signed, but with the other key, the jar is refused as the unsigned one was.
		assertEquals(404, finalStatus(c, "other7.jar"));
		send(c, "jrs", "<run url=\"" + url("nomain7.jar") + "\"/>", null);
		assertEquals(406, finalStatus(c, "nomain7.jar"));
		send(c, "jrs", "<run url=\"" + url("none7.jar") + "\"/>", null);
		// none7.jar was never built, and its missing file gives 403.
		assertEquals(403, finalStatus(c, "none7.jar"));
		assertFalse(new File(DIR, "unsigned7.jar.ran").exists() || new File(DIR, "other7.jar.ran").exists());
		c.close();
	}

	@Test
	public void ndwLogsANewDeviceOfADriver() throws Exception {
		Gateway.Client d = new Gateway.Client("driver", "zwave7");
		Gateway.Client c = new Gateway.Client("ui", "ndw7");
		// The driver broadcasts a new camera with wps true, and ndw must log a text naming WPS,
		// its brand and its type.
		send(d, null, "<zwave7.cam1.is_new type=\"camera\" brand=\"Acme\" wps=\"true\"/>", null);
		assertNotNull(c.receiveContaining("text=\"New WPS Acme camera discovered\"", 10000));
		d.close(); c.close();
	}

	@Test
	public void ndwPrunesLogsBeyondAHundred() throws Exception {
		Gateway.Client c = new Gateway.Client("ui", "prune7");
		// Waits for first7's own notice, so it is the oldest of these logs before the hundred more
		// go in.
		send(c, "vns", "<new type=\"log\" text=\"first7\"/>", "text=\"first7\"");
		// The hundred more take the count past a hundred, so first7, the oldest, must be deleted.
		for (int i = 0; i < 100; i++)
			send(c, "vns", "<new type=\"log\" text=\"log7\"/>", null);
		String deleted = c.receiveContaining("text=\"first7\"", 30000);
		assertTrue(deleted, deleted != null && deleted.contains(".is_deleted"));
		c.close();
	}

	@Test
	public void devicesListsSearchesAndPagesTheDriversDevices() throws Exception {
		Gateway.Client d = new Gateway.Client("driver", "dev7");
		// The driver is sent a get after connecting, and its answer is three is_all entries for
		// room r7.
		assertNotNull(d.receiveContaining("<get/>", 10000));
		send(d, "devices", "<dev7.a.is_all type=\"dimmer\" name=\"A\" room=\"r7\"/><dev7.b.is_all type=\"switch\" name=\"B\" room=\"r7\"/>"
				+ "<dev7.x.is_all type=\"printer\" name=\"X\" room=\"r7\"/>", null);
		Gateway.Client c = new Gateway.Client("ui", "dev7ui");
		// the driver's list reaches devices a moment after it is sent
		until(c, "devices", "<search result=\"r7\" path=\"*[@room='r7']\" limit=\"1\" order=\"name\"/>",
				"devices.r7.is_new type=\"set\"><item>dev7.a</item></devices.r7.is_new>");
		// Moving r7 to start 2 gives the second name in order, B.
		assertNotNull(send(c, "devices", "<r7.set start=\"2\"/>", "<item>dev7.b</item>"));
		// The new fan is named 0, which sorts before A, so the followed page two now shows A.
		send(d, null, "<dev7.c.is_new type=\"fan\" name=\"0\" room=\"r7\"/>", null);
		assertNotNull(c.receiveContaining("<item>dev7.a</item>", 10000));
		send(d, null, "<dev7.c.is_deleted type=\"fan\"/>", null);
		// With the fan deleted the order is A, B, X again, and page two goes back to B.
		assertNotNull(c.receiveContaining("<item>dev7.b</item>", 10000));
		d.close(); c.close();
	}

	@Test
	public void omaListsInstallsStartsStopsAndUninstallsBundles() throws Exception {
		Gateway.Client c = new Gateway.Client("ui", "oma7");
		send(c, "oma", "<confirm_bundles/>", null);
		String all = c.ask("oma", "<get/>");
		// The core's own bundle is listed, and bundle0 is among the entries.
		assertTrue(all, all.contains("symbolic_name=\"com.quanetra.core\"") && all.contains("oma.bundle0.is_all"));
		String url = bundle("b7.jar", "i7.b", "1.0.0");
		// The bundle's id comes from the is_new that carries the location it was installed from.
		String b = id(send(c, "oma", "<install_bundle location=\"" + url + "\"/>", ".is_new location=\"" + url + "\""));
		assertTrue(c.ask("oma", "<get where=\"symbolic_name=='i7.b'\"/>").contains("oma." + b + ".is_all"));
		send(c, "oma", "<" + b + ".stop/>", null);
		// The state change is reported a moment after the stop, so the get is polled until
		// resolved shows.
		until(c, "oma", "<" + b + ".get/>", "state=\"resolved\"");
		send(c, "oma", "<" + b + ".start/>", null);
		until(c, "oma", "<" + b + ".get/>", "state=\"active\"");
		assertNotNull(send(c, "oma", "<" + b + ".uninstall/>", "oma." + b + ".is_deleted"));
		// After the uninstall, no bundle of that name remains.
		assertFalse(c.ask("oma", "<get where=\"symbolic_name=='i7.b'\"/>").contains("is_all"));
		c.close();
	}

	@Test
	public void omaBundleTableReplacesByNameAndDropsDuplicates() throws Exception {
		Gateway.Client c = new Gateway.Client("ui", "omat7");
		send(c, "oma", "<confirm_bundles/>", null);
		String url = bundle("t1.jar", "i7.t", "1.0.0");
		String v1 = id(send(c, "oma", "<install_bundle location=\"" + url + "\"/>", ".is_new location=\"" + url + "\""));
		// the same symbolic name given: the installed one goes first
		url = bundle("t2.jar", "i7.t", "2.0.0");
		// Naming the symbolic name of an installed bundle makes oma delete v1 before installing
		// the new file.
		assertNotNull(send(c, "oma", "<install_bundle symbolic_name=\"i7.t\" location=\"" + url + "\"/>", "oma." + v1 + ".is_deleted"));
		String v2 = id(c.receiveContaining(".is_new location=\"" + url + "\"", 30000));
		// a second bundle of that name installed beside it: both go
		assertNotNull(send(c, "oma", "<install_bundle location=\"" + bundle("t3.jar", "i7.t", "3.0.0") + "\"/>", "oma." + v2 + ".is_deleted"));
		// Neither bundle of that name remains afterwards.
		assertFalse(c.ask("oma", "<get where=\"symbolic_name=='i7.t'\"/>").contains("is_all"));
		c.close();
	}
}
