/*
 * Checks that CoreConfig.loadDefaults keeps a property that is already set and supplies the ones
 * that are read without a fallback. Also checks that logging can be set up and closed both with
 * and without a logging output property.
 */
package com.quanetra.commons;

import static org.junit.Assert.*;

import java.io.File;
import java.lang.reflect.Proxy;

import org.junit.Test;
import org.osgi.framework.BundleContext;

public class CoreConfigTest {

	@Test
	public void defaultsFillOnlyUnsetProperties() {
		// This is set before the defaults load, so the assertion shows that loadDefaults does not
		// overwrite it.
		System.setProperty("core.xsp.port", "6001");
		CoreConfig.loadDefaults();
		assertEquals(6001, Integer.getInteger("core.xsp.port").intValue());

		// the properties the code dereferences without a fallback
		Long.getLong("core.nodefetcher.timeout").longValue();
		Long.getLong("core.vns.query.interval").longValue();
		Long.getLong("core.net.check").longValue();
		Integer.getInteger("core.ipc.lease").intValue();
		// parseInt of null throws, just as unboxing a null throws in the lines above, so any
		// property left unset fails the test.
		Integer.parseInt(System.getProperty("core.oma.plugin.startlevel"));
		assertNotNull(System.getProperty("core.vns.dir"));
		assertNotNull(System.getProperty("core.http.dir"));
		assertNotNull(System.getProperty("core.logging.output"));
	}

	@Test
	public void loggingStartsWithoutAFileAndTheLeaseHasItsDefault() throws Exception {
		BundleContext context = (BundleContext) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[] { BundleContext.class }, (p, m, a) -> null);
		// Both properties are put back in finally if they had values, so later tests see them
		// unchanged.
		String output = System.getProperty("core.logging.output"), lease = System.getProperty("core.ipc.lease");
		try {
			System.setProperty("core.logging.output", "syslog");
			LoggerFactory.init(context);
			LoggerFactory.close();
			System.clearProperty("core.logging.output");
			LoggerFactory.init(context);
			LoggerFactory.close();
			System.clearProperty("core.ipc.lease");
			assertEquals(3600, ExternalPortOpener.PORT_LEASE_SECONDS);
		} finally {
			if (output != null)
				System.setProperty("core.logging.output", output);
			if (lease != null)
				System.setProperty("core.ipc.lease", lease);
		}
		File f = File.createTempFile("messages", "");
		// Deleting the fresh temp file leaves a path with no file behind it for the backend to
		// start from.
		f.delete();
		new LoggerFileBackend(3, 10, f).close();
	}
}
