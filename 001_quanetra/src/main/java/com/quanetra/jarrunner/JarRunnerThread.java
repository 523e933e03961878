/*
 * Runs a jar named by a URL on its own thread, sending progress codes over the pipe and leaving a
 * final result code for pollers. run() reports verifying, then downloading for non-file URLs,
 * loads the jar through JarLoader, and requires a Main-Class and a verified signature (skipped
 * when the model property is PCPlug) before sending the beginning-to-run code and invoking main
 * with the URL as its only argument. Each caught exception maps to its own result code, and a log
 * entry is sent to vns before the thread reports itself finished.
 */
package com.quanetra.jarrunner;

import com.quanetra.commons.Fcml;
import com.quanetra.commons.FluidObject;
import com.quanetra.commons.Logger;
import com.quanetra.commons.LoggerFactory;
import com.quanetra.commons.MethodId;
import com.quanetra.commons.Pipe;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Calendar;

public class JarRunnerThread implements Runnable
{
	private final Logger logger = LoggerFactory.getLogger(JarRunnerThread.class);
	/**
	 * Codes from 200 up are final results read through getResult; the 100-range codes are progress
	 * values sent while the jar is being handled.
	 */
	public static final int JAR_EXECUTION_COMPLETE = 200;
	public static final int JAR_ALREADY_RUNNING = 401;
	public static final int MALFORMED_JAR_URL = 402;
	public static final int COULD_NOT_DOWNLOAD_JAR = 403;
	public static final int JAR_SIGNATURE_COULD_NOT_BE_VERIFIED = 404;
	public static final int JAR_MANIFEST_MISSING_MAIN_CLASS = 406;
	public static final int UNABLE_TO_LOAD_MAIN_CLASS = 407;
	public static final int UNABLE_TO_INVOKE_MAIN_CLASS_MAIN_METHOD = 408;
	public static final int ERROR_RETURNED_BY_RUN_METHOD = 409;
	public static final int FAILED_TO_DOWNLOAD_FIRMWARE = 410;
	public static final int FAILED_TO_DETERMINE_HOST = 411;
	public static final int FAILED_TO_DOWNLOAD_PIVOT = 412;
	public static final int FAILED_TO_SAVE_CONFIG = 413;
	public static final int JAR_DOWNLOADING = 101;
	public static final int URL_RECEIVED_AND_VERIFYING = 102;
	public static final int JAR_VERIFIED_BEGINNING_TO_RUN = 103;
	
	private String url;
	/**
	 * getResult returns this value until run assigns a result.
	 */
	private int resultCode = JAR_SIGNATURE_COULD_NOT_BE_VERIFIED;
	/**
	 * Starts true so a caller polling before the thread is scheduled still sees the jar as in
	 * progress.
	 */
	private boolean running = true;
	private Pipe pipe;
	private FcmlJar fcmlJar;
	
	private int curProgress;
	
	public boolean isRunning()
	{
		return running;
	}
	
	public int getResult()
	{
		return resultCode;
	}
	
	public String getUrl()
	{
		return url;
	}
	
	public int getCurrentProgress()
	{
		return curProgress;
	}
	
	public void run()
	{
		try {
			curProgress = URL_RECEIVED_AND_VERIFYING;
			// A failed status send is only logged and the run continues.
			pipe.sendMessage(fcmlJar.generateResponse(curProgress));
		} catch (IOException e1) {
			logger.debug("Error sending status");
		}
		JarLoader loader = null;
		boolean performVerify = true;
		
		// Signature verification is skipped on PCPlug models.
		if ("PCPlug".equals(System.getProperty("core.model.number"))) {performVerify = false;}
		
		String mainClassName = null;
		try
		{
			logger.info("Running jar " + url);
			URL u = new URL(url);
			logger.debug("Connection Succeeded - loading jar");
			
			// Local file URLs need no download, so for example a file: URL skips code 101 while an
			// http URL sends it.
			if (url.startsWith("file") == false)
			{
				curProgress = JAR_DOWNLOADING;
				pipe.sendMessage(fcmlJar.generateResponse(curProgress));
			}
			
			loader = new JarLoader(u);
			mainClassName = loader.getMainClassName();
			
			if (mainClassName != null)
			{
				// With verification on, an unverified jar gets code 404 and is never invoked; with
				// it off, the jar runs either way.
				if (!loader.isVerified() && performVerify)
				{
					resultCode = JAR_SIGNATURE_COULD_NOT_BE_VERIFIED;
				}
				else
				{
					try {
						curProgress = JAR_VERIFIED_BEGINNING_TO_RUN;
						pipe.sendMessage(fcmlJar.generateResponse(curProgress));
					} catch (IOException e1) {
						logger.debug("Error sending status");
					}
					// The loader will actually do the call to the main of the class
					loader.invokeClass(mainClassName, new String[] { url });
					// Reached only after invokeClass returns, so a main that blocks keeps the
					// thread running and the result unset.
					resultCode = JAR_EXECUTION_COMPLETE;
				}
			}
			else
			{
				logger.warn("'Main-Class' manifest was not defined for target jar file");
				resultCode = JAR_MANIFEST_MISSING_MAIN_CLASS;
			}
		}
		catch (MalformedURLException ex)
		{
			logger.warn("Invalid URL: " + url);
			resultCode = MALFORMED_JAR_URL;
		}
		catch (IOException ex)
		{
			logger.warn("Can't read jar file at url: " + url);
			resultCode = COULD_NOT_DOWNLOAD_JAR;
		}
		catch (NoSuchMethodException ex)
		{
			logger.warn("Class did not define a 'main' method: " + mainClassName);
			// A missing main method reports the same code as a missing Main-Class entry.
			resultCode = JAR_MANIFEST_MISSING_MAIN_CLASS;
		}
		catch (ClassNotFoundException ex)
		{
			logger.warn("Class not found: " + mainClassName);
			resultCode = UNABLE_TO_LOAD_MAIN_CLASS;
		}
		catch (InvocationTargetException ex)
		{
			logger.warn("Invocation target exception");
			resultCode = UNABLE_TO_INVOKE_MAIN_CLASS_MAIN_METHOD;
		}
		catch (IllegalStateException ex)
		{
			logger.warn("Illegal State exception");
			resultCode = ERROR_RETURNED_BY_RUN_METHOD;
		}
		
		// The log goes out before running is cleared, so a poller that sees the thread finished
		// knows the log was already sent.
		createLog();
		running = false;
	}

	/**
	 * Sends vns a new object of type log whose text reads date, time, url and status, e.g. "...
	 * 0907 url=<url> status=200".
	 */
	private void createLog() {
		Fcml fcml = new Fcml(pipe.getId(), "vns");
        FluidObject log = new FluidObject(new MethodId("new"));
		log.putAttribute("type", "log");
		
		StringBuffer sb = new StringBuffer();
		
		// Add the date - yyyy-m-d hhmm
		Calendar cal = Calendar.getInstance();
		sb.append(cal.get(Calendar.YEAR));
		sb.append('-');
		sb.append(cal.get(Calendar.MONTH) + 1); // Calendar months are 0 based
		sb.append('-');
		sb.append(cal.get(Calendar.DATE));
		sb.append(' ');
		
		int hour = cal.get(Calendar.HOUR_OF_DAY);
		int minute = cal.get(Calendar.MINUTE);
		
		// Hour and minute are padded to two digits, so 9:07 gives 0907, while month and day are
		// left unpadded.
		if (hour < 10) { sb.append("0"); }
		sb.append(hour);
		if (minute < 10) { sb.append("0"); }
		sb.append(minute);
		
		sb.append(" url=");
		sb.append(url.toString());
		sb.append(" status=");
		sb.append(resultCode);
		
		
		log.putAttribute("text", sb.toString());
		
		fcml.addChild(log);
		pipe.sendMessage(fcml);
	}
	
	/**
	 * Only stores its arguments; all work happens in run.
	 */
	public JarRunnerThread(String u, Pipe pipe, FcmlJar fcmlJar)
	{
		url = u;
		this.fcmlJar = fcmlJar;
		this.pipe = pipe;
	}

}
