/*
 * Fetches the device status from the portal gateway by posting an FCML getstatus message that
 * carries the device serial number. The same fetch runs from handleClick for multipart form posts.
 * handleCPGetstatus creates a MessageSender and uses its id as the message's from address, runs
 * runGetstatus, then stops the sender and clears the static field, so getRefreshRate returns "2"
 * only while a fetch is under way. getSerialNumber looks for the serial number in a static cache,
 * then in the serial_number system property, and otherwise asks a serial number service over FCML
 * and polls the property for up to three seconds.
 */
package com.quanetra.config;

import com.quanetra.commons.ClientId;
import com.quanetra.commons.Fcml;
import com.quanetra.commons.FluidObject;
import com.quanetra.commons.Logger;
import com.quanetra.commons.LoggerFactory;
import com.quanetra.commons.MethodId;
import com.quanetra.commons.ThreadUtils;
import com.quanetra.commons.XmlNode;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLConnection;
import java.util.Random;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class GetstatusConfig implements ConfigPage {
	
	public static String GETSTATUS = "getstatus";
	
	private static String getstatusStatus;
	/**
	 * Static, so it is shared by every instance, and it is non-null only between its creation and
	 * the stop at the end of handleCPGetstatus.
	 */
	private static MessageSender getstatusClient = null;
	private static String filePath = null;
	private final Logger logger = LoggerFactory.getLogger(GetstatusConfig.class);
	private static Random rand = new Random();
	private static String tracerName = "_tracer"; //$NON-NLS-1$
	/**
	 * Holds the first non-empty serial number found, so later calls skip both the property lookup
	 * and the FCML request.
	 */
	private static String savedSerialNumber = null;
	
	
	@Override
	public String getMenuName() {
		System.out.println("TRACE: GetstatusConfig getMenuName");
		return "Getstatus"; //$NON-NLS-1$
	}

	@Override
	public String getPageName() {
		System.out.println("TRACE: GetstatusConfig getPageName");
		return GetstatusConfig.GETSTATUS;
	}

	@Override
	public String getRefreshRate() {
		System.out.println("TRACE: GetstatusConfig getRefreshRate");
		if (getstatusClient != null) {
			return "2"; //$NON-NLS-1$
		}
		return null;
	}

	@Override
	public boolean isActive(String routerResponse) {
		System.out.println("TRACE: GetstatusConfig isActive");
		return true;
	}  
		
	@Override
	public void printPage(PrintWriter writer) {
	}

	/**
	 * Matches any content type containing multipart/form-data, whatever boundary parameter follows
	 * it.
	 */
	private boolean isCPGetstatusRequest(HttpServletRequest req) 
	{
		String contentType = req.getContentType();
		System.out.println("TRACE: GetstatusConfig isCPGetstatusRequest");
		return ((contentType != null) && (contentType.indexOf("multipart/form-data") > -1)); //$NON-NLS-1$
	}

	@Override
	public int handleClick(HttpServletRequest req) throws IOException, ServletException {
		System.out.println("TRACE: GetstatusConfig handleClick");
		if (isCPGetstatusRequest (req)) {
			// The response is passed as null and the returned status node is dropped, so a page
			// click only triggers the fetch.
			handleCPGetstatus (req, null);		// from web page
		}
		return ConfigPage.HANDLED_NOW_PRINT;
	}

	/**
	 * Returns null when runGetstatus caught a failure before parsing a reply, or when the gateway
	 * sent no line.
	 */
	public XmlNode handleCPGetstatus(HttpServletRequest req, HttpServletResponse resp)
	{
		getstatusClient = new MessageSender(GETSTATUS);
		System.out.println("TRACE: GetstatusConfig handleCPGetstatus");
		XmlNode node = runGetstatus(getstatusClient);
		getstatusStatus = "CP getstatus obtained";
		getstatusClient.stop();
		getstatusClient = null;

		return (node);
	}
	

	private XmlNode runGetstatus(MessageSender sender) {
		FluidObject rspNode = null;
		System.out.println("TRACE: GetstatusConfig runGetstatus");
		try
		{
			sender.getId();
			String serialNumber = getSerialNumber();
			// With sender id X and serial N, the body is <fcml from="X"
			// to="getstatus@portal"><getstatus serial_number="N"/></fcml>, and the serial is
			// inserted as is.
			String getstatusString =
				"<fcml " + "from=\"" + sender.getId() + "\" " +
						   "to=\"getstatus@portal\">" +
						"<getstatus " + 
						   "serial_number" + "=" + "\"" + serialNumber + "\"" + "/>" +
				   "</fcml>";
			URLConnection connection = new URL("http://" + System.getProperty("core.pgw.host") + "/fcp/getstatus").openConnection();
			connection.setDoOutput(true);
			System.out.println("TRACE: runGetstatus getstatusString=" + getstatusString);
			OutputStreamWriter wr = new OutputStreamWriter(connection.getOutputStream());
			wr.write(getstatusString);
			wr.flush();
			BufferedReader rd = new BufferedReader(new InputStreamReader(connection.getInputStream()));
			String rsp;
			// Any further reply lines are left unread.
			if ((rsp = rd.readLine()) != null)
			{
				System.out.println("TRACE: runGetstatus rsp='" + rsp + "'");
				rspNode = new FluidObject(rsp);
			}
			wr.close();
			rd.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		catch (Throwable t)
		{
			// errors are ignored as well; the caller gets whatever reply was read
		}
		return (rspNode);
	}

	/**
	 * Returns the empty string or null when no step yields a value, since every Throwable is
	 * caught and the current result is returned.
	 */
	public static String getSerialNumber() {
		String result = "";
		System.out.println("TRACE: GetstatusConfig getSerialNumber start");
		try {
			if ((savedSerialNumber != null) && (!savedSerialNumber.equals(""))) {
				result = savedSerialNumber;
			} else {
				result = System.getProperty("serial_number");
				if ((result == null) || (result.equals(""))) {
					MessageSender sender = new MessageSender("_serial_number.get");

					String methodName = "_serial_number.get";
					long timeout = 3 * 1000;
					long pause = 100;
					// 3000 ms divided by a 100 ms pause gives 30 polls of the property at most.
					int count = (int) (timeout / pause);
					int attempt = 0;
					String tracer = String.valueOf(rand.nextInt());

					ClientId myId = sender.getId();
					Fcml fcml = new Fcml(myId, "serialnumber@" + myId.getDomain(), GetstatusConfig.GETSTATUS + "@" + myId.getDomain());
					FluidObject object = new FluidObject(new MethodId(methodName));
					// The random tracer tags the request, but no reply is read from the sender
					// here. The serial number is expected to arrive as the serial_number system
					// property.
					fcml.putAttribute(tracerName, tracer);
					fcml.addChild(object);
					System.out.println("GS -> SN: "+ fcml.toString());
					sender.doSendMessage(fcml);
					// wait for the serial number service to publish the property
					while (attempt++ < count) {
						result = System.getProperty("serial_number");
						if ((result != null) && (!result.equals(""))) {
							// Only a non-empty value is cached, so a failed lookup is retried on
							// the next call.
							savedSerialNumber = result;
							break;
						}
						ThreadUtils.sleep(pause);
					}
					// attempt counts every poll including the first. A value found on the third
					// poll leaves attempt at 3 and logs 2 retries. A value found on the first poll
					// logs nothing.
					if (attempt > 1) {
						System.out.println("TRACE: got getSerialNumber after retrying " + (attempt - 1) + " times");
					}
				} else {
					savedSerialNumber = result;
				}
			}
			return (result);
		} catch (Throwable e) {
			return (result);
		}
	}
	
	private void updateJarStatus() {
	}

	@Override
	public void refresh() {
		System.out.println("TRACE: GetstatusConfig refresh");
	}
	
}
