package com.quanetra.commons;

import static org.junit.Assert.*;

import org.junit.Test;

public class CoreConfigTest {

	@Test
	public void defaultsFillOnlyUnsetProperties() {
		System.setProperty("core.xsp.port", "6001");
		CoreConfig.loadDefaults();
		assertEquals(6001, Integer.getInteger("core.xsp.port").intValue());

		// the properties the code dereferences without a fallback
		Long.getLong("core.nodefetcher.timeout").longValue();
		Long.getLong("core.vns.query.interval").longValue();
		Long.getLong("core.net.check").longValue();
		Integer.getInteger("core.ipc.lease").intValue();
		Integer.parseInt(System.getProperty("core.oma.plugin.startlevel"));
		assertNotNull(System.getProperty("core.vns.dir"));
		assertNotNull(System.getProperty("core.http.dir"));
		assertNotNull(System.getProperty("core.logging.output"));
	}
}
