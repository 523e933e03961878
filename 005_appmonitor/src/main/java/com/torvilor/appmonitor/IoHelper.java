/*
 * Static file and URL helpers for the cache and resource code. None throws: failures are logged or
 * swallowed and reported by return values.
 */
package com.torvilor.appmonitor;

import com.quanetra.commons.Logger;
import com.quanetra.commons.LoggerFactory;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.URL;

public class IoHelper {
	  private static final Logger logger =
	      LoggerFactory.getLogger(IoHelper.class);

	/**
	 * Replaces the file's content with the value plus a line separator; an IOException is only
	 * logged.
	 */
	public static void writeFile(String filename, String value) {
        try {
        	FileOutputStream ostream = new FileOutputStream(filename, false);
			if (ostream != null) {
				OutputStreamWriter ostreamWriter = new OutputStreamWriter(ostream);
				if (ostreamWriter != null) {
				    BufferedWriter writer = new BufferedWriter(ostreamWriter);
				    if (writer != null) {
						writer.write(value);
						writer.newLine();
				    	writer.flush();
				    	writer.close();
				    }
				    ostreamWriter.close();
				}
		    	ostream.close();
			}
		} catch (IOException e) {
	        logger.warn("Unable to write cache contents: "+filename+" -- "+e);
		}
	}
	
	/**
	 * Returns just the first line, or null when the file is missing, empty or unreadable.
	 */
	public static String readFile(String filename) {
        String retVal = null;

		try {
        	FileInputStream istream = new FileInputStream(filename);
			if (istream != null) {
				InputStreamReader istreamReader = new InputStreamReader(istream);
				if (istreamReader != null) {
				    BufferedReader reader = new BufferedReader(istreamReader);
				    if (reader != null) {
				    	retVal = reader.readLine();
				    	reader.close();
				    }
				    istreamReader.close();
				}
		    	istream.close();
			}
		} catch (IOException e) {
	        logger.warn("Unable to read cache contents: "+filename+" -- "+e);
		}
		
		return retVal;
	}
	
	public static String getFilenameFromUrl(String urlstr) {
		String retVal=null;
		// No slash gives null; a trailing slash gives an empty name.
		int index = urlstr.lastIndexOf("/");
		if (index >= 0) {
			retVal = urlstr.substring(index+1);
		}
		return retVal;
	}

	/**
	 * Deletes depth-first, because File.delete removes only empty directories; the result is that
	 * of deleting the top entry, which also removes a plain file.
	 */
	public static boolean deleteDirectory(File directory) {
		if (directory.exists() && directory.isDirectory()) {
			File[] match = directory.listFiles();

			for (int x=0; x<match.length; x++) {
				if (match[x].isDirectory()) {
						deleteDirectory(match[x]);
				} else {
					match[x].delete();
				}
			}
		}
		return directory.delete();
	}

	/**
	 * Copies the URL stream to the file in 1024-byte chunks; true only after the whole stream is
	 * copied, false on a malformed URL or I/O error.
	 */
	public static boolean downloadUrl(String urlstr, String filename) {
		boolean retVal = false;
		BufferedInputStream in = null;
	    FileOutputStream fout = null;
	    try {
	        in = new BufferedInputStream(new URL(urlstr).openStream());
	        fout = new FileOutputStream(filename);
        	byte data[] = new byte[1024];
 	        int count;
 	        while ((count = in.read(data, 0, data.length)) != -1) {
                fout.write(data, 0, count);
            }
 	        retVal = true;
	    } catch (MalformedURLException e) {
	    } catch (IOException e) {
		} finally {
			// Both streams are closed whether or not the copy succeeded.
			try {
				if (in != null) {
					in.close();
				}
				if (fout != null) {
					fout.close();
				}
			} catch (IOException e) {
			}
		}
		
		return retVal;
	}
}
