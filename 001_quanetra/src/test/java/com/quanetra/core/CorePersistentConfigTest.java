/*
 * Tests CorePersistentConfig against a temporary file named by the core.conf.file system property.
 * forget() runs before getInstance() so that a fresh instance reads that file. The first test
 * writes legacy dotted keys and checks that they are rewritten in the file as upper-case
 * underscore keys, with a config version added and values mirrored as system properties. It also
 * checks that setProperty and remove update both places. The second test checks that once forget()
 * has run, an older instance no longer touches the file.
 */
package com.quanetra.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

import org.junit.Test;

/** The persistent settings file: shell-form keys, the system properties they mirror, the legacy-key migration. */
public class CorePersistentConfigTest {

	private static Properties file(File f) throws Exception {
		Properties p = new Properties();
		FileInputStream in = new FileInputStream(f);
		p.load(in);
		in.close();
		return p;
	}

	@Test
	public void legacyKeysAreMigratedAndSettingsAreKeptInShellFormAndAsSystemProperties() throws Exception {
		File f = File.createTempFile("fluid-core", ".conf");
		FileOutputStream out = new FileOutputStream(f);
		// Three legacy keys and one already in shell form; the https URL must turn into
		// CORE_PGW_HOST plus CORE_PGW_SSL=true.
		out.write("portal.password=pw\nrouter.domain=dom1\nportal.url=https://portal.test:8443\nCORE_X_KEPT=k\n".getBytes());
		out.close();
		System.setProperty("core.conf.file", f.getPath());
		CorePersistentConfig.forget();

		CorePersistentConfig config = CorePersistentConfig.getInstance();
		Properties p = file(f);
		assertEquals("pw", p.getProperty("CORE_PGW_PASSWORD"));
		assertEquals("dom1", p.getProperty("CORE_CONF_DOMAIN"));
		assertEquals("true", p.getProperty("CORE_PGW_SSL"));
		assertEquals("portal.test:8443", p.getProperty("CORE_PGW_HOST"));
		assertEquals("k", p.getProperty("CORE_X_KEPT"));
		assertEquals("1", p.getProperty("CORE_CONF_CONFVERSION"));
		// Six keys means password, domain, SSL, host, the kept key and the version, with no legacy
		// name left behind.
		assertEquals(6, p.size());
		assertEquals("dom1", System.getProperty("core.conf.domain"));
		assertEquals("portal.test:8443", System.getProperty("core.pgw.host"));

		config.setProperty("core.logging.level", "4");
		assertEquals("4", file(f).getProperty("CORE_LOGGING_LEVEL"));
		assertEquals("4", System.getProperty("core.logging.level"));
		assertTrue(config.isPermanentProperty("core.logging.level"));
		config.remove("core.conf.domain");
		assertFalse(file(f).containsKey("CORE_CONF_DOMAIN"));
		assertEquals(null, System.getProperty("core.conf.domain"));
		f.delete();
	}

	@Test
	public void anInstanceAResetForgotNoLongerWritesTheFile() throws Exception {
		File f = File.createTempFile("fluid-core", ".conf");
		System.setProperty("core.conf.file", f.getPath());
		CorePersistentConfig.forget();
		CorePersistentConfig old = CorePersistentConfig.getInstance();
		old.setProperty("core.logging.level", "2");
		f.delete();
		CorePersistentConfig.forget();
		// forget() must also clear the system properties that the old instance set.
		assertEquals(null, System.getProperty("core.logging.level"));
		old.remove("core.pgw.password");
		// The file was deleted above, so its absence shows that remove on the forgotten instance
		// wrote nothing.
		assertFalse(f.exists());
	}
}
