/*
 * Runs the appmonitor and rms plug-ins inside a Gateway of its own, connected to a portal process
 * started from stubs/portal, and checks them through a socket client. The checks cover the caching
 * of portal data, logo serving, status log forwarding and the cache after a restart. Tests share
 * static state and run in name order. Later tests rely on the caches, settings and bundles of
 * earlier ones, and the last one restarts both processes and replaces the client.
 */
package com.quanetra.launcher;

import static com.quanetra.launcher.PortalGatewayTest.portal;
import static com.quanetra.launcher.PortalGatewayTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * The plug-ins appmonitor and rms in the started program, activated and connected to the portal
 * stand-in (stubs/portal, its data file with the logos at this test's port). The tests run in name
 * order: the last one restarts the program and the portal, which then no longer knows the gateway.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AppMonitorRmsTest {
	/**
	 * The portal process, gateway and client are shared by every test; e_ replaces the portal and
	 * c.
	 */
	private static Process portal;
	private static Gateway gw;
	private static Gateway.Client c;

	@BeforeClass
	public static void connect() throws Exception {
		// Stops the shared gateway, then starts the portal before this class's gateway named
		// monitors.
		Gateway.stopShared();
		startPortal();
		gw = new Gateway("monitors");
		gw.start();
		TweenerTest.plugins("m1").close();
		// the activation restarts the core, which drops its socket clients
		waitFor("login", 60, () -> new String(Files.readAllBytes(new File(gw.run, "messages").toPath())).contains("Connected to portal"));
		// The socket client is made only after that login.
		c = new Gateway.Client("ui", "m1");
	}

	@AfterClass
	public static void stop() throws Exception {
		gw.stop();
		portal.destroy();
	}

	private static void startPortal() throws Exception {
		File data = new File("target/monitors-portal.xml").getAbsoluteFile();
		// Copies the portal data to target/monitors-portal.xml with every localhost:5052 changed
		// to the test's portal port.
		Files.write(data.toPath(), new String(Files.readAllBytes(new File(Gateway.HOME, "stubs/portal/portal-data.xml").toPath()), "UTF-8")
				.replace("localhost:5052", "localhost:" + Gateway.PORTAL_PORT).getBytes("UTF-8"));
		// Runs the start script with the port and data path, sends its output to
		// target/monitors-portal.out, and waits until /portal/data starts with <portal.
		portal = new ProcessBuilder("bash", new File(Gateway.HOME, "stubs/portal/start-portal.sh").getPath(), "" + Gateway.PORTAL_PORT,
				data.getPath()).redirectErrorStream(true).redirectOutput(new File("target/monitors-portal.out")).start();
		waitFor("portal stand-in", 60, () -> portal("GET", "/portal/data", null).startsWith("<portal"));
	}

	private static String app(String gets) throws Exception {
		return c.ask("ntgr_appmonitor", gets);
	}

	/** Installs a bundle of the named activator class (from the test classes), or of none, as oma does for a user. */
	private static void install(String name, Class activator) throws Exception {
		// Builds a manifest-only jar, or, when there is an activator, one that declares it,
		// imports org.osgi.framework and holds just its class file from target/test-classes.
		File f = new File("target/" + name + ".jar").getAbsoluteFile();
		Manifest m = new Manifest();
		Attributes a = m.getMainAttributes();
		a.putValue("Manifest-Version", "1.0");
		a.putValue("Bundle-ManifestVersion", "2");
		a.putValue("Bundle-SymbolicName", name);
		String path = activator == null ? null : activator.getName().replace('.', '/') + ".class";
		if (path != null) {
			a.putValue("Bundle-Activator", activator.getName());
			a.putValue("Import-Package", "org.osgi.framework");
		}
		JarOutputStream out = new JarOutputStream(new FileOutputStream(f), m);
		if (path != null) {
			out.putNextEntry(new JarEntry(path));
			out.write(Files.readAllBytes(new File("target/test-classes/" + path).toPath()));
		}
		out.close();
		// Asks oma to install the jar by file URI, then waits for a message that names the bundle.
		c.send("<fcml from=\"m1\" to=\"oma\"><install_bundle location=\"" + f.toURI() + "\"/></fcml>");
		c.receiveContaining("symbolic_name=\"" + name + "\"", 20000);
	}

	/** Runs rms's periodic task (its TimerTask) once in the started program, as its five-minute timer does. */
	public static class RmsTask implements BundleActivator {
		public void start(BundleContext context) throws Exception {
			Object rms = context.getService(context.getServiceReference("com.torvilor.rms.RmsService"));
			// The class is loaded through the service object's own loader, and its only
			// constructor gets rms as the enclosing instance.
			Constructor task = rms.getClass().getClassLoader().loadClass("com.torvilor.rms.RmsService$1").getDeclaredConstructors()[0];
			task.setAccessible(true);
			((Runnable) task.newInstance(new Object[] { rms })).run();
		}

		public void stop(BundleContext context) {
		}
	}

	@Test
	public void a_appmonitorCachesThePortalsAuthorizationsServicesAndModelsAndServesTheLogos() throws Exception {
		// each cache's reply asks the portal for the next: authorizations, services, then models
		waitFor("cached", 60, () -> app("<controlpointmodel.get/>").contains("/appmonitor/resources/controlpointmodel1.is_all/model1.svg"));
		assertTrue(app("<service_authorization.get/>").contains("service_authorization2.is_all"));
		String service = app("<service2.get/>");
		// The cached service's logo points at the gateway's own resources URL on port 5050.
		assertTrue(service, service.contains("logo=\"http://localhost:5050/appmonitor/resources/service2.is_all/service2.svg\""));
		String logo = Gateway.http("GET", "/appmonitor/resources/service2.is_all/service2.svg", null, null);
		// Gateway.http returns the status, a newline, then the body; the gateway serves exactly
		// the portal's logo.
		assertEquals("200\n" + portal("GET", "/portal/logos/service2.svg", null), logo);
	}

	@Test
	public void b0_appmonitorCachesAServiceWithoutCompatibleDevices() throws Exception {
		// The portal pushes service3 to appmonitor with nothing but the element itself, and it
		// must still be cached.
		portal("POST", "/portal/send", "<fcml from=\"services@portal\" to=\"ntgr_appmonitor@home12345\"><service3.is_all/></fcml>");
		waitFor("cached", 20, () -> app("<service3.get/>").contains("service3.is_all"));
	}

	@Test
	public void b_rmsGetAndMinLevelSet() throws Exception {
		// rms reports minLevel 0 before the set.
		assertTrue(c.ask("rms", "<get/>").contains("rms.is_all minLevel=\"0\" type=\"rms\""));
		c.send("<fcml from=\"m1\" to=\"rms\"><minLevel.set minLevel=\"2\"/></fcml>");
		assertTrue(c.ask("rms", "<minLevel.get/>").contains("rms.minLevel.is_all minLevel=\"2\""));
	}

	@Test
	public void c_rmsSendsNewStatusLogLinesToThePortalAndKeepsTheResumePointInVns() throws Exception {
		File log = new File(gw.run, "device/log/frontview/status.log-1");
		// A level 3 and a level 1 line; with minLevel 2 from b_, only "disk full" may reach the
		// portal.
		Files.write(log.toPath(), ("3!!Mon Dec 01 10:01:00 UTC 2025!!admin!!disk full\n"
				+ "1!!Mon Dec 01 10:02:00 UTC 2025!!admin!!fan on\n").getBytes("UTF-8"));
		install("monitors.rms", RmsTask.class);
		waitFor("sent", 20, () -> portal("GET", "/portal/data", null).contains("info=\"disk full\""));
		String data = portal("GET", "/portal/data", null);
		// The exact message rms sends to the portal for the line.
		assertTrue(data, data.contains("<fcml from=\"rms@home12345\" to=\"rms@portal\"><new date=\"Mon Dec 01 10:01:00 UTC 2025\" info=\"disk full\" level=\"3\" type=\"logEntry\" user=\"admin\"/></fcml>"));
		assertFalse(data, data.contains("fan on"));
		// vns keeps lastRecordRead as the date of the newest line sent.
		assertTrue(c.ask("vns", "<rms.get/>").contains("lastRecordRead=\"Mon Dec 01 10:01:00 UTC 2025\""));
	}

	@Test
	public void d_appmonitorPurgesAndRefetchesOnABundleInstall() throws Exception {
		// the fetch after the install of c's bundle is done
		waitFor("cached", 20, () -> app("<controlpointmodel2.get/>").contains("controlpointmodel2.is_all"));
		Thread.sleep(2000);
		// Authorization 2 is revoked at the portal before the install, so the refetch after the
		// install sees it revoked.
		c.send("<fcml from=\"m1\" to=\"services@portal\"><service_authorization2.set state=\"revoked\"/></fcml>");
		install("monitors.plain", null);
		// After the install, authorization 2 answers with code 110 and model 2 is fetched again,
		// while authorization 1 stays ready.
		waitFor("purged", 20, () -> app("<service_authorization2.get/>").contains("code=\"110\""));
		waitFor("refetched", 20, () -> app("<controlpointmodel2.get/>").contains("controlpointmodel2.is_all"));
		assertTrue(app("<service_authorization1.get/>").contains("state=\"ready\""));
	}

	@Test
	public void e_appmonitorAnswersFromItsCacheAfterARestart() throws Exception {
		c.close();
		portal.destroy();
		// Waits for the old portal to exit before a new one starts on the same port and data.
		portal.waitFor();
		startPortal();
		gw.restart();
		c = TweenerTest.plugins("m1");
		// Four gets in one message, all answered after the restart.
		String cached = app("<service_authorization1.get/><service1.get/><controlpointmodel1.get/><controlpointmodel2.get/>");
		assertTrue(cached, cached.contains("service_authorization1.is_all") && cached.contains("service1.is_all")
				&& cached.contains("controlpointmodel1.is_all") && cached.contains("controlpointmodel2.is_all"));
		assertTrue(Gateway.http("GET", "/appmonitor/resources/service1.is_all/service1.svg", null, null).startsWith("200"));
		// No activation reached the new portal, so these replies came from appmonitor's stored
		// cache.
		assertFalse(portal("GET", "/portal/data", null).contains("activated=\"true\""));
	}
}
