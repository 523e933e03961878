/*
 * Stops the shared gateway, then starts a private one and stops it as a TERM does, checking the
 * exit and the core's stop message.
 */
package com.quanetra.launcher;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CoreStopTest {
	@Test
	public void stoppingTheFrameworkStopsTheCoreWithoutHanging() throws Exception {
		Gateway gw = new Gateway("stop");
		// The shared gateway holds the same ports, so it must go before this one starts.
		Gateway.stopShared();
		gw.start();
		int exit = gw.stop();
		assertTrue("framework hung on stop", exit != -1);
		String messages = new String(java.nio.file.Files.readAllBytes(new java.io.File(gw.run, "messages").toPath()));
		assertTrue(messages, messages.contains("Core client oma stopped."));
	}
}
