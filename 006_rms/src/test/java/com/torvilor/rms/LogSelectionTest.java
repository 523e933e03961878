/*
 * Checks LogfileAnalyzer's directory scan: which status.log files it reads and in what order, the
 * minimum level, and the minimum date that makes the next scan resume after the newest entry sent.
 * The analyzer is a singleton, so each test sets its minimum date and level first.
 */
package com.torvilor.rms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.FileWriter;
import java.util.Date;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Which status log lines a scan reports, and where the next scan resumes. */
public class LogSelectionTest {
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	/**
	 * The modification time is set age milliseconds back, which orders the rotated logs.
	 */
	private void write(String name, long age, String lines) throws Exception {
		File f = new File(dir.getRoot(), name);
		FileWriter w = new FileWriter(f);
		w.write(lines);
		w.close();
		f.setLastModified(System.currentTimeMillis() - age);
	}

	private static String line(int level, String minute, String info) {
		// Writes level!!date!!user!!info, with the date in Date.toString form in UTC.
		return level + "!!Mon Dec 01 10:" + minute + ":00 UTC 2025!!admin!!" + info + "\n";
	}

	/**
	 * Returns the info of each entry followed by a space, or null when the scan returns null.
	 */
	private String scan() {
		List entries = LogfileAnalyzer.getSingleton().scanDirectory(dir.getRoot().getPath());
		if (entries == null)
			return null;
		StringBuffer b = new StringBuffer();
		for (int i = 0; i < entries.size(); i++)
			b.append(((LogfileAnalyzer.LogfileEntry) entries.get(i)).info).append(' ');
		return b.toString();
	}

	@Test
	public void scanTakesRotatedLogsOldestFirstAtOrAboveMinLevelThenResumesAfterTheNewestSent() throws Exception {
		LogfileAnalyzer.getSingleton().setMinDate(new Date(0));
		LogfileAnalyzer.getSingleton().setMinLevel(2);
		write("status.log-2", 1000, line(2, "02", "b2") + line(1, "03", "b1"));
		write("status.log-1", 60000, line(3, "01", "a3") + line(1, "00", "a1"));
		write("status.log", 0, line(4, "04", "live"));
		write("status.log-sync", 0, line(4, "05", "sync"));
		write("status.log-3", 0, "");
		// Neither status.log nor status.log-sync is read, and -3 is empty; -1, a minute older, is
		// read before -2, and the level 1 lines fall below the minimum of 2.
		assertEquals("a3 b2 ", scan());

		// the resume point as rms keeps it in vns, read back after a restart
		String kept = LogfileAnalyzer.getMinDateString();
		LogfileAnalyzer.getSingleton().setMinDate(new Date(0));
		// Setting the date to 0 and then restoring it from the string shows the resume point
		// survives as text.
		LogfileAnalyzer.setMinDateString(kept);
		// Nothing is newer than 10:02, so the scan returns null, not an empty list.
		assertNull(scan());
		// "again" at 10:02 is not after the resume point, so only "new" at 10:06 is reported.
		write("status.log-4", 0, line(4, "02", "again") + line(2, "06", "new"));
		assertEquals("new ", scan());
	}

	@Test
	public void aScanStoppedByADateThatDoesNotParseClosesTheFile() throws Exception {
		LogfileAnalyzer.getSingleton().setMinDate(new Date(0));
		LogfileAnalyzer.getSingleton().setMinLevel(0);
		// The second line's date has another format, and the scan stops there after "a".
		write("status.log-1", 0, line(2, "01", "a") + "2!!2025-12-01 10:02:00!!admin!!b\n");
		assertEquals("a ", scan());
		String log = new File(dir.getRoot(), "status.log-1").getCanonicalPath();
		// Lists this process's open descriptors under /proc to check none of them still points at
		// the log.
		for (File fd : new File("/proc/self/fd").listFiles())
			assertNotEquals(log, fd.getCanonicalPath());
	}
}
