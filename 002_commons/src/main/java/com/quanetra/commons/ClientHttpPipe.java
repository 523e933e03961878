package com.quanetra.commons;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Sends each message in its own request to /send. A daemon thread long-polls /receive. Both
 * requests share the JSESSIONID cookie so they run in the same server session.
 */
public abstract class ClientHttpPipe extends ClientPipe
{
	private final Logger logger = LoggerFactory.getLogger(ClientHttpPipe.class);
	// request property name for sending cookies to the server
	private static final String PROPERTY_COOKIE = "Cookie";

	private static final String COOKIE_SEP = "=";
	// The parameter to the receive servlet for specifying the id to receive for.
	private static final String RECEIVE_PARAM_ID = "?n=";

	// Server request that request must be authenticated
	public static final String TAG_AUTHENTICATE = "authenticate";

	// Controllers
	public static final String PATH_RECEIVE = "/receive";
	public static final String PATH_AUTHENTICATE = "/authenticate";
	public static final String PATH_INIT = "/init";
	public static final String PATH_SEND = "/send";

	protected String baseUrl = null;
	protected URL sendUrl = null;
	private URL receiveUrl = null;
	protected URL initUrl = null;
	protected URL authUrl = null;

	// Session id must be the same in receive and send
	private Map cookieJar = new HashMap();

	private HttpReceiver httpReceiver;
	private boolean useSSL;
	
	@Override
	public void stop()
	{
		// Disable first, so waitUntilConnected returns and no re-initialisation can start. The
		// receiver loop then sees running as false and ends.
		super.disable();
		httpReceiver.stop();
		receiveQueue.stop();
	}

	@Override
	public boolean isRunning()
	{
		// This is false before the receiver thread has started and after stop().
		return httpReceiver.running;
	}

	@Override
	protected void setId(ClientId id)
	{
		super.setId(id);
		try
		{
			receiveUrl = new URL(baseUrl+PATH_RECEIVE+RECEIVE_PARAM_ID+getId().getClient());
		}
		catch (MalformedURLException e)
		{
			logger.warn("Can't set receive url: "+e.getMessage());
		}
	}

	@Override
	public ClientId getId()
	{
		return id;
	}
			

	/**
	 * Sends the message as a string to the url at the specified address.
	 */
	protected URLConnection sendMessage(URL dest, Message msg) throws IOException
	{
		return sendMessage(dest, msg.toString());
	}
	
	/**
	 * Sends a message to the url at the specified address.
	 * 
	 * @param String message that should be sent.
	 * @return A URLConnection object (authenticate code)
	 */
	protected URLConnection sendMessage(URL dest, String msg) throws IOException
	{
		URLConnection conn = establishConnection(dest);
		// Output must be enabled before writeMessage. For an HttpURLConnection this turns the
		// request into a POST.
		conn.setDoOutput(true);
		writeMessage(conn, msg);
		return conn;
	}

	/**
	 * Establish a connection to the url at the specified address.
	 * 
	 * @param address The destination address of the connection.
	 * @return A URLConnection object (authenticate code)
	 */
	private URLConnection establishConnection(URL address) throws IOException
	{
		// A null address ends in an IOException instead of a NullPointerException, so callers
		// handle it the same way as a network failure.
		URLConnection conn = address != null ? address.openConnection() : null;
		if (conn != null)
		{
			conn.setDoInput(true);
			conn.setAllowUserInteraction(false);
			conn.setUseCaches(false);
			setCookies(conn);
		}
		else
		{
			throw new IOException("Unable to open connection to URL: "+address);
		}
		return conn;
	}

	/**
	 * This blocks and retries until the portal accepts the message. Only the re-authenticate
	 * demand leaves the loop, as an IllegalStateException.
	 */
	public void sendMessage(Message msg)
	{
		boolean messageSent = false;
		do {
			logger.debug("PORTAL/S <- "+msg);
			String result = null;
			long startSend = System.currentTimeMillis();
			try
			{
				URLConnection conn = sendMessage(sendUrl, msg);
				result = readMessage(conn);
				messageSent = true;
				logger.debug("PORTAL/S -> "+result);
			}
			catch (IOException e)
			{
				messageSent = false;
				// Each failed try is padded to at least 5000 ms from its start. For example, a
				// failure after 1200 ms sleeps for another 3800 ms.
				dontFloodNetwork(5000L, startSend);
			}
			catch (IllegalStateException e)
			{
				messageSent = false;
				dontFloodNetwork(5000L, startSend);
			}
			if (result != null && result.length() > 0)
			{
				try
				{
					// A reply that cannot be parsed is ignored, and the message still counts as
					// sent.
					Message m = Message.createMessage(result);
					if (m instanceof AuthenticateMessage)
					{
						messageSent = false;
						// This is thrown outside the try block, so it is not retried and reaches
						// the caller.
						throw new IllegalStateException("Portal demands we re-authenticate.");
					}
				} catch (IOException e) {}
			} 
		} while (!messageSent);
	}

	/**
	 * Adds all our saved cookies to the connection.
	 * 
	 * @param conn The <tt>URLConnection</tt> we're adding cookies to.
	 */
	private void setCookies(URLConnection conn)
	{
		for (Iterator i = cookieJar.keySet().iterator(); i.hasNext();)
		{
			String cookieName = (String)i.next();
			String cookieValue = (String)cookieJar.get(cookieName);

			// The jar only ever holds JSESSIONID, so a single Cookie header is set.
			conn.setRequestProperty(PROPERTY_COOKIE, cookieName+COOKIE_SEP+cookieValue);
		}
	}


	/**
	 * Writes the message to the given connection
	 * 
	 * @param conn The connection to use.
	 * @param msg The message text.
	 */
	private void writeMessage(URLConnection conn, String msg) throws IOException
	{
		OutputStream o = null;
		try
		{
			o = conn.getOutputStream();
			o.write(msg.getBytes("UTF-8"));
			o.flush();
		}
		finally
		{
			if (o != null)
			{
				try
				{
					o.close();
				}
				catch (IOException e)
				{
					logger.error("Exception closing OutputStream: "+e);
				}
			}
		}
	}


	/**
	 * Reads a reply from the given connection and returns it as a String.
	 * 
	 * @param conn The URLConnection to read the reply from.
	 * @return String the reply from the given connection.
	 * @throws IOException
	 */
	protected String readMessage(URLConnection conn) throws IOException
	{
		InputStream i = null;
		StringBuffer buf = new StringBuffer();
		// Reading the headers first makes the request, so the session cookie is stored before the
		// body is read.
		addNewCookies(conn);
		try
		{			
			i = conn.getInputStream();
			Reader r = new InputStreamReader(i, "UTF-8");
			int c;
			do
			{
				c = r.read();
				if (c != -1)
				{
					// The reply is decoded as UTF-8, the charset writeMessage sends.
					buf.append((char)c);
				}
			} while (c != -1);
		}
		finally
		{
			if (i != null)
			{
				try
				{
					i.close();
				}
				catch(IOException ex){}
			}
		}
		return buf.toString();
	}
	
	/**
	 * Adds all new cookies coming in from the URLConnection
	 * 
	 * @param conn The connection we got the response from.
	 */
	private void addNewCookies(URLConnection conn) throws IOException
	{
		// The response can come in on a set-cookie or a Set-Cookie field
		String cookieStr = conn.getHeaderField("Set-Cookie");
		if (cookieStr == null) cookieStr = conn.getHeaderField("set-cookie");
		if (cookieStr == null) return; // bail

		// We always need this cookie!
		int i = cookieStr.indexOf("jsessionid=", 0);
		// Both spellings are 11 characters long, so the same start offset fits either one.
		if (i < 0) i = cookieStr.indexOf("JSESSIONID=", 0);
		if (i < 0) return; // bail
		
		// For example, "JSESSIONID=ab12; Path=/fcp" yields "ab12". With no ';', the value runs to
		// the end of the string.
		int start = i+"jsessionid=".length();
		int end = cookieStr.indexOf(";", start);
		if (end < 0) end = cookieStr.length();
		cookieStr = cookieStr.substring(start, end);
		// This is a process-wide property, so the last pipe in the JVM to receive a session cookie
		// sets it.
		System.setProperty("JSESSIONID", cookieStr);
		// This is the only place the jar is written. A new session replaces the old one.
		cookieJar.put("JSESSIONID", cookieStr);
	}
	

	public String getConnectionType()
	{
		return "http";
	}
	
	/**
	 * By default the pipe uses plain http.
	 */
	public ClientHttpPipe(String hostname, String deviceType) 
	{
		this(hostname, deviceType, false);
	}
	
	public void init(String hostname) 
	{
		// This reuses the SSL setting given to the constructor.
		init(hostname, useSSL);
	}
	
	public void init(String hostname, boolean useSSL)
	{
		if (useSSL)
		{
			baseUrl="https://";
		}
		else
		{
			baseUrl="http://";
		}
		baseUrl=baseUrl+hostname+"/fcp";
		try
		{
			sendUrl = new URL(baseUrl+PATH_SEND);
			initUrl = new URL(baseUrl+PATH_INIT);
			authUrl = new URL(baseUrl+PATH_AUTHENTICATE);
		}
		catch (MalformedURLException e)
		{
			logger.error("Failed to init http pipe to "+baseUrl+": "+e.getMessage());
		}
	}
	

	public ClientHttpPipe(String hostname, String deviceType, boolean useSSL)
	{
		this.type = deviceType;
		this.useSSL = useSSL;
		// receiveQueue already exists here, because the ClientPipe constructor runs first.
		setReceiveTimeout(5000L);
		init(hostname);
		// The receiver is created last, after the URLs are built. It then waits in
		// waitUntilConnected until the connection finishes.
		httpReceiver = new HttpReceiver();
	}
	
	/**
	 * Long-polls the core/portal for incoming messages from the core/portal,
	 * blocking until one is received.
	 */
	private class HttpReceiver implements Runnable
	{
		private static final String MESSAGE_RECEIVER = "Http Message Receiver";

		private String id;
		private volatile boolean running, stopped;
		private Thread runThread;
		
		/**
		 * Constructor for the HttpReceiver class.
		 */
		public HttpReceiver()
		{
			// The thread starts in the constructor. Being a daemon, it does not keep the JVM
			// alive.
			runThread = ThreadUtils.runDaemon(this, MESSAGE_RECEIVER);
		}
		
		public void run()
		{
			running = true;
			stopped = false;
			while (running)
			{
				logger.debug("PORTAL/R <- ");
				String result = null;
				do
				{
					waitUntilConnected();
					if (!running)
					{
						// We've been stopped.  Just leave immediately.
						break;
					}
					// Once connected, a null receiveUrl means setId never built it. The receiver
					// then stops for good.
					if (receiveUrl == null)
					{
						// bad config?
						running = false;
						break;
					}
					URLConnection conn = null;
					try
					{
						conn = establishConnection(receiveUrl);
						result = readMessage(conn);
					}
					catch (IOException e)
					{
						// The cast relies on init only ever building http or https URLs.
						if (conn != null)
						{
							((HttpURLConnection)conn).disconnect();
						}
						ThreadUtils.sleep(1000);
						Throwable t = e.getCause();
						if (t == null) t = e;
						logger.warn("Communication with portal interrupted: "+t.getMessage());
						communicationInterrupted();
					}
					catch (IllegalStateException e)
					{
						if (conn != null)
						{
							((HttpURLConnection)conn).disconnect();
						}
						ThreadUtils.sleep(1000);
						Throwable t = e.getCause();
						if (t == null) t = e;
						logger.debug("IllegalStateException on receive from portal: "+t.getMessage());
					}
				} while ((running && result == null) || "".equals(result));
				if (!running)
				{
					break;
				}

				try
				{
					Message m = Message.createMessage(result);
					logger.debug("PORTAL/R -> "+result);
					// An authenticate message here means the session expired. It starts
					// re-initialisation and is not queued. Messages from "zwave1_listener@portal"
					// are dropped.
					if (m instanceof AuthenticateMessage)
					{
						logger.info("Session timed out.  Re-establishing.");
						communicationInterrupted();
					}
					else if ("zwave1_listener@portal".equals(m.getFrom()))
					{
						logger.info("Reject "+m.getFrom());
					}
					else
					{
						
						receiveQueue.queueMessage(m);
					}
				}
				catch (IOException e)
				{
					logger.warn("PORTAL/R -> Bad XML received: "+result);
				}
			}
			stopped = true;
		}
	
		public void stop()
		{
			// A second stop() does nothing, so only one killer thread is ever started.
			if (!running) return;
			running = false;
			// Run a separate thread the sole reason of which is to keep killing
			// runThread until we get verification that it has been stopped.
			ThreadUtils.run(new Runnable()
			{
				public void run()
				{
					while (!stopped)
					{
						ThreadUtils.sleep(1000);
						runThread.interrupt();
					}
				}
			}, "Http Message Receiver killer");
		}
	}

}
