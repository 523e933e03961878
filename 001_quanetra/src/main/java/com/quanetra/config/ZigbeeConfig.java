/*
 * Renders a configuration web page for the Zigbee driver and relays the page's button presses to
 * it as messages. printPage sends a "get" and a "_config.get" request through a short-lived
 * MessageSender, waiting up to 3 seconds for each reply matched by its tracer, then prints the
 * network settings, the latest status text, the command buttons and a device table. handleClick
 * forwards a zigcmd only if the last printPage saw the driver answer, reusing a longer-lived
 * sender kept in zigClient. refresh drains that sender and closes it once the driver reports
 * control mode, and getRefreshRate asks for a 2-second page refresh only while it is open.
 */
package com.quanetra.config;

import com.quanetra.commons.ClientId;
import com.quanetra.commons.Fcml;
import com.quanetra.commons.FluidObject;
import com.quanetra.commons.Message;
import com.quanetra.commons.MethodId;
import com.quanetra.commons.ThreadUtils;
import com.quanetra.commons.XmlNode;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

public class ZigbeeConfig implements ConfigPage
{
	private MessageSender zigClient = null;
	private String zigStatus = null;
	private boolean zigAvailable = false;
	private String panid = null;
	private String nodeid =null;
	private String channel =null;
	private Random rand = new Random();

	public void printPage(PrintWriter out)
	{
		MessageSender ma = null;
		ma = new MessageSender();
		
		// This is to test to see if the Zigbee driver is installed and running
		int tracer = tellZigbee(ma, new MethodId("get"),    null, null);
		// The reply to "get" serves twice: being non-null marks the driver available, and its
		// children become the device table.
		Message response = ma.getResponseWithTracer("_tracer", Integer.toString(tracer), 3000L);
		zigAvailable = response != null;
		
		// Here we are going to get the configuration data
		tracer = tellZigbee(ma, new MethodId("_config.get"),    null, null);
		XmlNode configData = ma.getResponseWithTracer("_tracer", Integer.toString(tracer), 3000L);
		if (configData != null)
		{
			// The raw List cast lets the children be iterated as FluidObject without a generic
			// conversion.
			for (FluidObject temp : (List<FluidObject>) (List) configData.getChildren())
			{
				if (temp.getAttributeValue("pan_id") != null)
					panid = temp.getAttributeValue("pan_id");
				if (temp.getAttributeValue("node_id") != null)
					nodeid = temp.getAttributeValue("node_id");
				if (temp.getAttributeValue("channel") != null)
					channel = temp.getAttributeValue("channel");
			}
		}
		// The sender is stopped only after both replies have been read or have timed out.
		ma.stop();
		
		out.println("<div class=\"panel\">");
		out.println("<div class=\"panel_header\">Zigbee</div>");
		out.println("<form method=post>");
		// Settings are shown only once all three values are known.
		if (panid != null && nodeid != null && channel != null)
		{
			out.println("Pan ID: " + panid + " Node ID: " + nodeid + " Channel: " + channel);
			out.println("<br><br>");
		}
		if (zigStatus != null)
		{
			out.println(zigStatus);
			out.println("<br><br>");
		}
		out.println("<input type=\"submit\" value=\"form\" name=\"zigcmd\">");
		out.println("<input type=\"submit\" value=\"permit\" name=\"zigcmd\">");
		out.println("<input type=\"submit\" value=\"leave\" name=\"zigcmd\">");
		if (response != null)
		{
			printZigbeeDeviceTable(out, response);
		}
		else if (zigAvailable == false)
		{
			out.println("<br><br>Zigbee not available.");
		}
		out.println("</form>");
		out.println("</div>");
	}
	
	protected void printZigbeeDeviceTable(PrintWriter out, XmlNode status)
	{
		Collection deviceCollection = status.getChildren();
		if (deviceCollection.size() == 0)
		{
			out.println("<br><br>No Zigbee devices present.");
		}
		else
		{
			out.println("<br><br><table>");
			out.println("<tr><th>Name</th><th>Type</th><th>Active</th><th>State</th><th></th></tr>");
			for(Iterator deviceIterator = deviceCollection.iterator(); deviceIterator.hasNext();)
			{
				FluidObject deviceObj = (FluidObject)deviceIterator.next();
				MethodId deviceId = deviceObj.getId();
				// Only children whose method is "is_all" become table rows; others are skipped.
				if (deviceId.getMethod().equals("is_all"))
				{
					out.println("<tr>");
					out.println("<td>" + deviceObj.getAttributeValue("name") + "</td>");
					String type = deviceObj.getAttributeValue("type");
					out.println("<td>" + type + "</td>");
					out.println("<td>" + deviceObj.getAttributeValue("active") + "</td>");
					out.println("<td>" + (deviceObj.getAttributeValue("state") != null ? deviceObj.getAttributeValue("state") : "") + "</td>");
					
					// On/off buttons appear only for active switches and dimmers with a known
					// state; the hidden object field is what handleZigbee turns into
					// "<object>.set".
					if ("true".equals(deviceObj.getAttributeValue("active")) && (type.equals("switch") || type.equals("dimmer")))
					{
						out.print("<td><form method=\"post\">");
						out.print("<input type=\"hidden\" value=\"" + deviceObj.getId().getObject() + "\" name=\"object\"/>");
						if (deviceObj.getAttributeValue("state") != null)
						{
							out.print("<input type=\"submit\" value=\"on\" name=\"zigcmd\"/>");
							out.print("<input type=\"submit\" value=\"off\" name=\"zigcmd\"/>");
						}
						out.println("</form></td>");
					}
					out.println("</tr>");
				}
			}
			out.println("</table>");
			out.println("<br><a href=\"?page=zigbee\">Refresh</a>");
		}
	}
		
	public int handleClick(HttpServletRequest request) throws IOException, ServletException
	{
		if (request.getParameter("zigcmd") != null)
		{
			handleZigbee(request);
		}
		// The page asks to be reprinted whether or not a command was present.
		return ConfigPage.HANDLED_NOW_PRINT;	
	}
	private void handleZigbee(HttpServletRequest request) throws IOException
	{
		String cmd = request.getParameter("zigcmd");
		// Commands are dropped unless the preceding printPage got a reply from the driver.
		if (!zigAvailable)
		{
			return;
		}
		// Any value outside this set is ignored without sending anything.
		if (cmd.equals("on") || cmd.equals("off") || cmd.equals("reset") || cmd.equals("add") || cmd.equals("form") || cmd.equals("permit")|| cmd.equals("leave") || cmd.equals("learn") || cmd.equals("program"))
		{
			boolean removeController = false;
			MethodId method = null;
			String property = null;
			String value = null;
			if (cmd.equals("cancel"))
			{
				method = new MethodId("control");
			}
			else if (cmd.equals("on") || cmd.equals("off"))
			{
				// For example, "on" with object "lamp1" sends method "lamp1.set" with state=on;
				// on, off and program close the sender after sending, while form, permit and leave
				// keep it open so refresh can watch for control mode.
				removeController = true;
				method = new MethodId(request.getParameter("object") + ".set");
				property = "state";
				value = cmd;
			}
			else if (cmd.equals("program"))
			{
				method = new MethodId("nodeinfo");
				removeController = true;
				zigStatus = "Node information sent";
			}
			else 
			{
				method = new MethodId(cmd);
			}
				
			if (zigClient == null)
			{
				zigClient = new MessageSender();
			}
			// This sends the command to the zigbee driver
			tellZigbee(zigClient, method, property, value);
			
			// Need to sleep a little to let zigbee pick it up.
			ThreadUtils.sleep(1000L);
			if (removeController && zigClient != null)
			{
				zigClient.stop();
				zigClient = null;
			}
		}
	}

	private int tellZigbee(MessageSender client, MethodId method, String property, String value)
	{
		ClientId source = client.getId();
		// The random tracer lets printPage pick this request's reply out of the sender's incoming
		// messages.
		int tracerId = rand.nextInt();
		String tracer = String.valueOf(tracerId);

		// The destination is "zigbee@" followed by the domain of the sending client's id.
		Fcml fcml = new Fcml(source, "zigbee@" + source.getDomain());
		fcml.putAttribute("_tracer", tracer);

		FluidObject fo = new FluidObject(method);
		if (property != null)
		{
			fo.putAttribute(property, value);
		}
		fcml.addChild(fo);
		client.doSendMessage(fcml);
		return tracerId;
	}

	public String getMenuName()
	{
		return "Zigbee";
	}
	public String getPageName()
	{
		return "zigbee";
	}
	public boolean isActive(String routerResponse)
	{
		if (routerResponse != null)
		{
			// Any occurrence of "zigbee" in the router response marks the page active.
			return routerResponse.indexOf("zigbee") != -1;
		}
		return false;
	}
	public void refresh()
	{
		// Close the client once the driver reports control mode again, as ZWaveConfig does.
		XmlNode msgXml = null;
		while (zigClient != null && (msgXml = zigClient.getMessage()) != null)
		{
			// Messages from other senders are consumed and skipped.
			if (!msgXml.getAttributeValue("from").startsWith("zigbee"))
				continue;
			// Only the first child of each message is examined.
			FluidObject obj = (FluidObject) msgXml.getChildren().iterator().next();
			if ("_mode".equals(obj.getId().getObject()) && "control".equals(obj.getAttributeValue("mode")))
			{
				zigClient.stop();
				zigClient = null;
			}
		}
	}
	public String getRefreshRate()
	{
		if (zigClient != null)
		{
			return "2";
		}
		else
		{
			return null;
		}
	}
}
