/*
 * Redirects the browser to the portal gateway's https page, passing the device serial number and,
 * when the domain is activated, a session key obtained over FCML. GET and POST both answer 303 See
 * Other with the URL that handleLaunch builds. Activation is judged by whether the
 * core.pgw.password system property is set. When it is, a session key set request tagged with a
 * random tracer goes to the sessionkey bundle, and the matching reply is awaited for up to three
 * seconds.
 */
package com.quanetra.config;

import com.quanetra.commons.ClientId;
import com.quanetra.commons.Fcml;
import com.quanetra.commons.FluidObject;
import com.quanetra.commons.Logger;
import com.quanetra.commons.LoggerFactory;
import com.quanetra.commons.MethodId;
import com.quanetra.commons.XmlNode;

import java.io.IOException;
import java.util.List;
import java.util.Random;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class LaunchServlet extends HttpServlet
{
   private final Logger logger = LoggerFactory.getLogger(LaunchServlet.class);
   private static Random rand = new Random();
   public static final String SESSION_KEY_SET = "_session_key.set";  //$NON-NLS-1$
   public static final String SESSION_KEY_BUNDLE = "sessionkey"; //$NON-NLS-1$
   public static final String FCML_ATTRIB_SESSION_KEY = "sessionKey"; //$NON-NLS-1$
   public static final String LAUNCH = "launch"; //$NON-NLS-1$
   public static final String tracerName = "_tracer"; //$NON-NLS-1$
	/**
	 * Instance field, recomputed on every launch, and shared by all requests the servlet instance
	 * serves.
	 */
	public boolean domainIsActivated = false;

   @Override
   public void init(ServletConfig config) throws ServletException 
   {
      super.init(config);
      System.out.println("TRACE: LaunchServlet init");
   }

	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
	{
		long t = System.currentTimeMillis();
		doPost(req, resp);
		t = System.currentTimeMillis();
	}
	

	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
	{
		// The Location header is set before the status. The URL always has a value, because
		// handleLaunch falls back to the serial number alone.
		resp.setHeader("Location", handleLaunch(resp)); //$NON-NLS-1$
		resp.setStatus(HttpServletResponse.SC_SEE_OTHER);
	}

	protected String handleLaunch(HttpServletResponse resp) {
		String serialNumber = GetstatusConfig.getSerialNumber();
		String sessionKey = null;
		// Only the presence of the password property counts, not its value, and an unset property
		// skips the session key exchange entirely.
		domainIsActivated = System.getProperty("core.pgw.password") != null;
		if (domainIsActivated)
		{
			MessageSender sender = new MessageSender(LAUNCH);
			ClientId myId = sender.getId();
			String domain = myId.getDomain();
			String tracer = String.valueOf(rand.nextInt());
			Fcml fcml = new Fcml(myId, SESSION_KEY_BUNDLE + "@" + domain); //$NON-NLS-1$
			FluidObject object = new FluidObject(new MethodId(SESSION_KEY_SET));
			fcml.putAttribute(tracerName, tracer);
			fcml.addChild(object);
			System.out.println("Launch -> SK: "+ fcml.toString());
			sender.doSendMessage(fcml);
			// Waits up to 3000 ms for a reply whose tracer attribute equals the random value sent
			// above, so replies to other requests are not taken for this one.
			XmlNode rsp = sender.getResponseWithTracer(tracerName, tracer, 3 * 1000);

			if (rsp == null)
			{
				System.out.println("TRACE: No response from sessionkey");
				sender.stop();
			}
			else
			{
				List<?> children = rsp.getChildren();
				// Takes the first child of the reply without checking that one exists. The
				// sessionKey attribute may still be absent, leaving sessionKey null.
				XmlNode child = (XmlNode)children.iterator().next();
				sessionKey = child.getAttributeValue(FCML_ATTRIB_SESSION_KEY);
				System.out.println("TRACE: sessionKey received");
				sender.stop();
			}
		}


		String rawString = "https://" + System.getProperty("core.pgw.host") + "/?serialNumber=" + serialNumber;
		String logString = rawString;
		if (sessionKey != null) {
			rawString += "&" + FCML_ATTRIB_SESSION_KEY + "=" + sessionKey;
			// The trace line gets a masked copy so the session key is never printed, while the
			// returned URL keeps the real key.
			logString += "&" + FCML_ATTRIB_SESSION_KEY + "=***";
		}
		System.out.println("TRACE: handleLaunch redirect URL=" + logString);
		return rawString;
	}
	

	public String getServletInfo() {
		System.out.println("TRACE: LaunchServlet getServletInfo");
		return ("Launch" + " Servlet for Acme Control Point"); //$NON-NLS-1$ //$NON-NLS-2$
	}
	
}
