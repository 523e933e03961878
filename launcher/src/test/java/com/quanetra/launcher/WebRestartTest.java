/*
 * Checks the System page and servlets that restart or stop the core, each restart tracked by
 * counting DONE lines in the log. A test takes count before asking for the restart; waitForRestart
 * then waits for one more DONE and for the core bundle to be marked active in the messages file.
 * It works on the program of Gateway.shared through the page, call and listener helpers of
 * WebPagesTest, and shutdownStopsTheFramework ends by stopping that program.
 */
package com.quanetra.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** The pages and servlets that restart or stop the core: System portal and reset, /getstatus, /launch, /shutdown. */
public class WebRestartTest {
	static final String DONE = "Registering core servlets - done";

	static int count(String text) {
		// split with limit -1 keeps trailing empty parts, so k matches give k+1 parts: a log
		// ending in two DONE lines counts 2, one without DONE counts 0.
		return text.split(DONE, -1).length - 1;
	}

	/** Waits until the core has registered its servlets once more than before, and its start has ended. */
	static void waitForRestart(Gateway gw, int before) throws Exception {
		// Polls every 500 ms, up to 120 times (60 s), then fails showing the whole log if no new
		// DONE came.
		for (int i = 0; i < 120 && count(gw.log()) <= before; i++)
			Thread.sleep(500);
		assertTrue(gw.log(), count(gw.log()) > before);
		// the servlets are registered before the start ends; a restart asked before then is not taken
		java.nio.file.Path messages = new File(gw.run, "messages").toPath();
		// Up to 40 checks, 250 ms apart (10 s), for com.quanetra.core marked active; if it never
		// appears the method returns without failing.
		for (int i = 0; i < 40 && !new String(java.nio.file.Files.readAllBytes(messages)).matches("(?s).*com\\.quanetra\\.core \\(\\d+\\), state now marked as: active.*"); i++)
			Thread.sleep(250);
	}

	@Test
	public void systemPortalSaveRestartsTheCoreForGetstatusAndLaunch() throws Exception {
		Gateway gw = Gateway.shared();
		// no portal host yet: the portal can't be reached
		assertTrue(Gateway.http("GET", "/getstatus", null, null).startsWith("500"));
		List bodies = new ArrayList();
		// The listener answers every request with this status fcml, which /getstatus must turn
		// into the cp status XML.
		HttpServer portal = WebPagesTest.listener(0, "<fcml from=\"getstatus@portal\"><status activated=\"true\" registered=\"false\"/></fcml>\n", bodies);
		String host = "localhost:" + portal.getAddress().getPort();
		int before = count(gw.log());
		// Saving the portal url restarts the core, so the page says Rebooting and the test waits
		// for the new start.
		assertTrue(WebPagesTest.page("system", "portal_url=" + host + "&portal_save=save").contains("Rebooting"));
		waitForRestart(gw, before);
		assertTrue(WebPagesTest.page("system", null).contains("name=\"portal_url\" size=\"35\" value=\"" + host + "\""));
		String r = Gateway.http("GET", "/getstatus", null, null);
		assertEquals("200\n<cp><status><activated>true</activated><registered>false</registered></status></cp>\n", r);
		// The first recorded request is the portal call: path /fcp/getstatus and a getstatus fcml
		// carrying serial_number.
		assertTrue((String) bodies.get(0), ((String) bodies.get(0)).startsWith("/fcp/getstatus <fcml from=\"getstatus\" to=\"getstatus@portal\"><getstatus serial_number="));
		r = WebPagesTest.call("/launch", null, null);
		portal.stop(0);
		// /launch redirects with 303 to https on the saved host and adds serialNumber.
		assertTrue(r, r.startsWith("303\nhttps://" + host + "/?serialNumber="));
	}

	@Test
	public void systemResetDeletesTheSavedSettingsAndRestartsTheCore() throws Exception {
		Gateway gw = Gateway.shared();
		File conf = new File(gw.run, "fluid-core.conf");
		// Saving here makes fluid-core.conf exist before the reset.
		WebPagesTest.page("log", "maxMsgs=Save");
		assertTrue(conf.exists());
		int before = count(gw.log());
		assertTrue(WebPagesTest.page("system", "reset=reset").contains("Rebooting"));
		waitForRestart(gw, before);
		// After the reset the file is either gone or has no CORE_LOGGING key.
		assertFalse(conf.exists() && new String(java.nio.file.Files.readAllBytes(conf.toPath())).contains("CORE_LOGGING"));
	}

	@Test
	public void systemResetAfterAPortalSaveGivesBackTheLaunchPortalHost() throws Exception {
		Gateway gw = Gateway.shared();
		int before = count(gw.log());
		// localhost:1 is saved as the portal and then reset, after which /launch must point at
		// localhost on Gateway.PORTAL_PORT again.
		String r = WebPagesTest.page("system", "portal_url=localhost:1&portal_save=save");
		assertTrue(r, r.contains("Rebooting"));
		waitForRestart(gw, before);
		// Counted again after the first restart, so the second wait looks for one more DONE than
		// that.
		before = count(gw.log());
		r = WebPagesTest.page("system", "reset=reset");
		assertTrue(r, r.contains("Rebooting"));
		waitForRestart(gw, before);
		r = WebPagesTest.call("/launch", null, null);
		assertTrue(r, r.startsWith("303\nhttps://localhost:" + Gateway.PORTAL_PORT + "/?serialNumber="));
	}

	@Test
	public void shutdownStopsTheFramework() throws Exception {
		Gateway.shared();
		String r = Gateway.http("GET", "/shutdown", null, null);
		assertTrue(r, r.contains("<cp><status>200</status></cp>"));
		boolean listening = true;
		// Tries Gateway.XSP_PORT every 500 ms, up to 60 times; the first refused connection ends
		// the loop with listening false.
		for (int i = 0; i < 60 && listening; i++) {
			Thread.sleep(500);
			try {
				new Socket("localhost", Gateway.XSP_PORT).close();
			}
			catch (java.io.IOException e) {
				listening = false;
			}
		}
		// Stops the shared program before the assert, so it is stopped even when the check fails.
		Gateway.stopShared();
		assertFalse("the framework still listens", listening);
	}
}
