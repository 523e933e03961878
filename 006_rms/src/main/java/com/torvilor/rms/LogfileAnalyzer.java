/*
 * Scans rotated status log files for lines at or above a minimum level and dated after a minimum
 * date, returning them as entries. It then advances the minimum date to the newest date seen, so
 * the next scan reports only later lines. Each line is split on "!!" into level, date, user and
 * info. scanDirectory orders candidate files by modification time and merges the per-file results
 * from scanFile. A single shared instance holds both filters, and the static string helpers
 * convert the date to and from its text form.
 */
package com.torvilor.rms;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class LogfileAnalyzer {
	/**
	 * Lines whose numeric level is below this are dropped; setMinLevel keeps it within 0 to 4.
	 */
	private int minLevel = 0;
	/**
	 * Starts at the epoch, so the first scan accepts any parsable date; only dates strictly after
	 * it are reported.
	 */
	private Date minDate = new Date(0);
	
	public class LogfileEntry {
		public final String level;
		public final String date;
		public final String user;
		public final String info;
		public LogfileEntry(String level, String date, String user, String info) {
			this.level = level;
			this.date = date;
			this.user = user;
			this.info = info;
		}
	}
	
	public class ScanResult {
		public List<LogfileEntry> newEntries;
		/**
		 * Newest entry date found in the file, read directly by scanDirectory.
		 */
		Date lastRead;
	}

	private Date parseDate(String dateString) {
		// kk reads hours as 1 to 24; unparsable text prints the exception and yields null.
		SimpleDateFormat sdf = new SimpleDateFormat("EEE MMM dd kk:mm:ss zzz yyyy");
		Date date = null;
		try {
			date = sdf.parse(dateString);
		}
		catch (ParseException e) {
			System.out.println("Exception :"+e);
		}
		return date;
	}
	
	public void setMinLevel(int level) {
		if ((level >= 0) && (level <= 4)) {
			minLevel = level;
		}
	}

	public int getMinLevel() {
		return minLevel;
	}

	public void setMinDate(Date date) {
		minDate = date;
	}

	public Date getMinDate() {
		return minDate;
	}

	private LogfileEntry scanLine(String str) {
		LogfileEntry entry = null;
		// A line like 2!!date!!admin!!disk full gives four fields; fields past the fourth are
		// ignored, and fewer than four yield null. A non-numeric first field throws
		// NumberFormatException, which scanFile's catch turns into the end of that file's scan.
		String[] elements = str.split("!!");
		if (elements.length >= 4) {
			// With minLevel 2, a line at level 1 is skipped and a line at level 3 is kept.
			if (Integer.parseInt(elements[0]) >= minLevel) {
				entry = new LogfileEntry(elements[0],
											elements[1],
											elements[2],
											elements[3]);
			}
		}
		return entry;
	}
	
	private ScanResult scanFile(String logfile) {
		ScanResult scanResult = null;
		
		try (FileInputStream fstream = new FileInputStream(logfile)) {
			DataInputStream in = new DataInputStream(fstream);
			BufferedReader br = new BufferedReader(new InputStreamReader(in));
			String strLine;

			while ((strLine = br.readLine()) != null) {
				LogfileEntry entry = scanLine(strLine);
				if (entry != null) {
					Date date = parseDate(entry.date);
					// The comparison is strict, so a line dated exactly minDate counts as already
					// read.
					if (minDate.before(date)) {
						// The result stays null unless some line passes, so callers treat null as
						// nothing new in this file.
						if (scanResult == null) {
							scanResult = new ScanResult();
						}
						if (scanResult != null) {
							// Keeps the maximum date across passing lines, whatever order they
							// appear in.
							if ((scanResult.lastRead == null) || 
									scanResult.lastRead.before(date)) {
								scanResult.lastRead = date;						
							}
							if (scanResult.newEntries == null) {
								scanResult.newEntries = new ArrayList<LogfileEntry>();
							}
							if (scanResult.newEntries != null) {
								scanResult.newEntries.add(entry);
							}
						}
					}
				}
			}
		} catch (Exception e) {// Catch exception if any
			// A missing file or any other failure prints the message and returns whatever was
			// collected before it.
			System.err.println("Error: " + e.getMessage());
		}
		return scanResult;
	}
	
	public List<LogfileEntry> scanDirectory(String path) {
		List<LogfileEntry> logEntries = null;
		Date newLastRead = null;

		File d = new File(path);
		// list is null when path is not a readable directory; then nothing is scanned and minDate
		// is left alone.
		String list[] = d.list();
		
		if (list != null) {
			List<Object> result = new LinkedList<Object>();
			class Candidate{
				public final Date date;
				public final String filename;
				public Candidate(Date date, String filename) {
					this.date = date;
					this.filename = filename;
				}
			}
			for (int n = 0; n < list.length; n++) {
				// Only rotated files whose names start with status.log- qualify, and any name
				// containing sync is excluded.
				if (!list[n].startsWith("status.log-") ||
						(-1 != list[n].indexOf("sync"))) {
					continue;
				}
				File f = new File(path + "/" + list[n]);
				if ((f != null) && f.isFile() && (f.length() > 0)) {
					Candidate candidate = new Candidate(new Date(f.lastModified()), f.toString());
					// Insertion sort by lastModified, ascending: with existing times 10 and 30, a
					// file at 20 goes in at index 1; equal times land after the existing ones.
					for (int i=0; i<result.size(); i++)
					{
						Candidate this_candidate = (Candidate)result.get(i);
						if (candidate.date.before(this_candidate.date))
						{
							result.add(i,candidate);
							candidate = null; // setting this null indicates that we have added it to the list
							break;
						}
					}
					if (candidate != null) {
						result.add(candidate);
					}
				}
			}

			String filename;
			// Files are scanned oldest first, so entries come out in modification order.
			for (int n = 0; n < result.size(); n++) {
				filename = ((Candidate)result.get(n)).filename;
				ScanResult scanResult = scanFile(filename);
				if (scanResult != null) {
					// The first non-null result supplies the list and date; later ones are
					// appended and the newest date is kept.
					if (logEntries == null) {
						newLastRead = scanResult.lastRead;
						logEntries = scanResult.newEntries;
					} else {
						if (newLastRead.before(scanResult.lastRead)) {
							newLastRead = scanResult.lastRead;						
						}
						logEntries.addAll(scanResult.newEntries);
					}
				}
			}
		}
		// minDate advances only after every file is scanned, so all files in one pass are filtered
		// against the same start date.
		if (newLastRead != null) {
			setMinDate(newLastRead);
		}
		return logEntries;
	}

	// Class to be a singleton class
	private static LogfileAnalyzer ref = null;
	public static LogfileAnalyzer getSingleton() {
		if (ref == null) {
			ref = new LogfileAnalyzer();
		}
		return ref;
	}
	
	/**
	 * Formats the shared minimum date with the same pattern parseDate reads.
	 */
	public static String getMinDateString() {
		SimpleDateFormat sdf = new SimpleDateFormat("EEE MMM dd kk:mm:ss zzz yyyy");
		
		return sdf.format(getSingleton().getMinDate());
	}
	public static void setMinDateString(String dateString) {
		SimpleDateFormat sdf = new SimpleDateFormat("EEE MMM dd kk:mm:ss zzz yyyy");
		try {
			Date date = sdf.parse(dateString);
			getSingleton().setMinDate(date);
		}
		catch (ParseException e) {
			System.out.println("Exception :"+e);
		}
		
	}
}
