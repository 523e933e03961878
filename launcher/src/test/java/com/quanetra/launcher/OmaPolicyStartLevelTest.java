/*
 * Starts a program of its own with bundle.authentication set through JAVA_TOOL_OPTIONS and drives
 * its oma client over socket clients, using the helpers of JrsNdwDevicesOmaTest. One test installs
 * a bundle, answers the portal's policy request and follows that policy into policy.xml and back
 * out on uninstall. The other watches the framework start level move between 1 and 2 and the
 * plug-in's state follow it. The shared program is stopped first, since the clients name no host
 * or port and would otherwise reach it.
 */
package com.quanetra.launcher;

import static com.quanetra.launcher.JrsNdwDevicesOmaTest.bundle;
import static com.quanetra.launcher.JrsNdwDevicesOmaTest.id;
import static com.quanetra.launcher.JrsNdwDevicesOmaTest.send;
import static com.quanetra.launcher.JrsNdwDevicesOmaTest.until;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** oma in a program of its own, started with bundle.authentication=true, whose start level it changes. */
public class OmaPolicyStartLevelTest {
	private static Gateway gw;

	@BeforeClass
	public static void start() throws Exception {
		Gateway.stopShared();
		JrsNdwDevicesOmaTest.DIR.mkdirs();
		gw = new Gateway("oma7");
		// The JVM reads JAVA_TOOL_OPTIONS only when it starts, so the variable must be in the
		// environment before start() launches the program.
		gw.env.put("JAVA_TOOL_OPTIONS", "-Dbundle.authentication=true");
		gw.start();
	}

	@AfterClass
	public static void stop() throws Exception {
		gw.stop();
	}

	private String policy() throws Exception {
		File f = new File(gw.run, "policy.xml");
		// An absent file reads as empty, so the polling loop below keeps waiting instead of
		// throwing.
		return f.exists() ? new String(Files.readAllBytes(f.toPath())) : "";
	}

	@Test
	public void installAsksThePortalForThePolicyAndUninstallRemovesIt() throws Exception {
		Gateway.Client portal = new Gateway.Client("gateway", "portal7");
		Gateway.Client tap = new Gateway.Client("tap", "tap7");
		Gateway.Client c = new Gateway.Client("ui", "pol7");
		String url = bundle("p7.jar", "4hm_p7", "1.2.0");
		send(c, "oma", "<install_bundle location=\"" + url + "\" symbolic_name=\"4hm_p7\"/>", null);
		// Installing the bundle makes oma ask the client of type gateway, acting as the portal,
		// for the policy of that symbolic name and version.
		assertNotNull(portal.receiveContaining("<getPolicy version=\"1.2.0\" appId=\"4hm_p7\"/>", 10000));
		send(portal, "oma", "<policy><app_role app_id=\"4hm_p7\" version=\"1.2.0\"><method name=\"get\"/></app_role></policy>", null);
		// Polls at most 50 times 200 ms, about 10 s, for oma to write the policy; the assertion
		// after it then reports the file's content.
		for (int i = 0; i < 50 && !policy().contains("app_id=\"4hm_p7\""); i++)
			Thread.sleep(200);
		assertTrue(policy(), policy().contains("<app_role app_id=\"4hm_p7\" version=\"1.2.0\"><method name=\"get\"/></app_role>"));
		String b = id(c.ask("oma", "<get where=\"symbolic_name=='4hm_p7'\"/>"));
		send(c, "oma", "<" + b + ".uninstall/>", null);
		// The logout names the bundle by b without its first six characters.
		assertNotNull(tap.receiveContaining("<logout uninstall=\"true\" bundle=\"" + b.substring(6) + "\"/>", 10000));
		assertTrue(policy(), !policy().contains("4hm_p7"));
		portal.close(); tap.close(); c.close();
	}

	@Test
	public void pluginsStartAtThePluginStartLevelAndStopBelowIt() throws Exception {
		Gateway.Client c = new Gateway.Client("ui", "lvl7");
		String url = bundle("l7.jar", "4hm_l7", "1.0.0");
		send(c, "oma", "<install_bundle location=\"" + url + "\"/>", null);
		// without confirm_bundles the framework goes to core.oma.plugin.startlevel by itself after 40 s
		until(c, "oma", "<_config.get/>", "initial_bundle_start_level=\"2\" start_level=\"2\"");
		String b = id(until(c, "oma", "<get where=\"symbolic_name=='4hm_l7'\"/>", "state=\"active\""));
		// unconfirm_bundles lowers the level to 1 and the plug-in drops to resolved;
		// confirm_bundles raises both back, and each step is polled with until.
		send(c, "oma", "<unconfirm_bundles/>", null);
		until(c, "oma", "<_config.get/>", " start_level=\"1\"");
		until(c, "oma", "<" + b + ".get/>", "state=\"resolved\"");
		send(c, "oma", "<confirm_bundles/>", null);
		until(c, "oma", "<_config.get/>", " start_level=\"2\"");
		until(c, "oma", "<" + b + ".get/>", "state=\"active\"");
		c.close();
	}
}
