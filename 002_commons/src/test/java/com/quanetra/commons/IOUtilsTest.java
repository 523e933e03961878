/*
 * Checks IOUtils helpers: string splitting and replacing with literal separators, reading of
 * zero-terminated frames, reading files and properties where a missing source is tolerated, shell
 * command output, and reset. Reset deletes the file named by the core.conf.file system property
 * and calls the registered core's restart on another thread.
 */
package com.quanetra.commons;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Properties;

import org.junit.Test;

public class IOUtilsTest {

	@Test
	public void stringHelpersAreLiteral() {
		// The separator is literal, not a regex: each dot splits, and the empty pieces at both
		// ends and between the two dots are kept, giving five pieces.
		assertEquals(Arrays.asList(new String[] { "", "a", "", "b", "" }),
				Arrays.asList(IOUtils.splitString(".a..b.", ".")));
		// A separator of two characters, "//", is matched as a whole.
		assertEquals(Arrays.asList(new String[] { "http:", "h:80" }),
				Arrays.asList(IOUtils.splitString("http://h:80", "//")));
		// The replaced text is not scanned again, so each "=" becomes "==" only once.
		assertEquals("a!==b", IOUtils.replaceString("a!=b", "=", "=="));
		// 645 is padded with a leading zero to four characters.
		assertEquals("0645", IOUtils.integerToFourCharacterString(645));
		assertEquals("aabbcc", IOUtils.removeDashesAndColons("aa-bb:cc"));
	}

	@Test
	public void readsFramesUntilZeroOrEnd() throws IOException {
		InputStream in = new ByteArrayInputStream("<a n=\"pé\"/>\0<b/>".getBytes());
		// Both sides decode the same bytes with the default charset, so this holds whatever that
		// charset is.
		assertEquals(new String("<a n=\"pé\"/>".getBytes()), IOUtils.readUntilEOFOrZero(in));
		// The second frame ends at the end of the stream rather than at a zero byte.
		assertEquals("<b/>", IOUtils.readUntilEOFOrZero(in));
		try {
			// With no bytes left, a further read throws EOFException instead of returning "".
			IOUtils.readUntilEOFOrZero(in);
			fail();
		} catch (EOFException e) {
		}
	}

	@Test
	public void readsFilesAndProperties() throws IOException {
		File f = File.createTempFile("ioutils", ".properties");
		f.deleteOnExit();
		FileWriter w = new FileWriter(f);
		w.write("x.y=1\n");
		w.close();
		assertEquals("x.y=1\n", IOUtils.readFile(f.getPath()));

		Properties p = new Properties();
		IOUtils.loadProps(f.toURI().toURL(), p);
		// A missing file and a null URL both leave p unchanged and throw nothing.
		IOUtils.loadProps(new File(f.getPath() + ".missing").toURI().toURL(), p);
		IOUtils.loadProps(null, p);
		assertEquals("1", p.getProperty("x.y"));
	}

	@Test
	public void commandOutputIncludesStderr() throws IOException {
		// The ";" and the redirect need a shell, and the output must include both stdout and
		// stderr.
		String out = IOUtils.getCommandOutput("echo out; echo err 1>&2");
		assertTrue(out.indexOf("out") >= 0 && out.indexOf("err") >= 0);
	}

	@Test
	public void resetWipesConfigAndRestartsOnAnotherThread() throws Exception {
		File conf = File.createTempFile("core", ".conf");
		// The old value is restored in finally, so other tests keep their own setting.
		String old = System.getProperty("core.conf.file");
		System.setProperty("core.conf.file", conf.getPath());
		final Thread[] ran = new Thread[1];
		IOUtils.setCore(new Restartable() {
			public void restart() {
				synchronized (ran) {
					ran[0] = Thread.currentThread();
					ran.notifyAll();
				}
			}
		});
		try {
			// The lock is taken before reset, and restart needs the same lock to notify; so the
			// notify cannot come before wait, which releases the lock.
			synchronized (ran) {
				IOUtils.reset("a", "b");
				// The wait lasts at most 5 seconds; if restart never ran, ran[0] stays null and
				// the assert fails.
				ran.wait(5000);
			}
			assertFalse(conf.exists());
			assertNotNull(ran[0]);
			assertNotSame(Thread.currentThread(), ran[0]);
		} finally {
			IOUtils.unsetCore();
			if (old == null)
				System.clearProperty("core.conf.file");
			else
				System.setProperty("core.conf.file", old);
		}
	}
}
