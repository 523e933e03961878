package com.quanetra.config;

import com.quanetra.commons.ClientId;
import com.quanetra.commons.Fcml;
import com.quanetra.commons.FluidObject;
import com.quanetra.commons.Message;
import com.quanetra.commons.MethodId;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.Iterator;
import java.util.Random;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

/**
 * An implementation of the handler interface
 * for the LonWorks config page. This class uses
 * fcml messages to get and set the LonWorks data.
 */
public class LonConfig implements ConfigPage {

	Random rand = new Random();

	public LonConfig() {
		super();
	}

	public void printPage(PrintWriter out) {

		Object o = null;

		MessageSender ms = new MessageSender("lonconf");

		int tracer = tellLon(ms, "get");

		Message msg = ms.getResponseWithTracer("_tracer", Integer.toString(tracer), 3000);

		ms.stop();
	
		out.println("<div class=\"panel\">");
		out.println("<div class=\"panel_header\">LonWorks</div>");
		out.println("<form method=post>");

		if(msg != null) {
			printLonDeviceTable(out, msg);
		}
	
		out.println("</form>");
		out.println("</div>");
	}

	/**
	 * Helper method to print a lon device table.
	 *
	 * @param out The PrintWriter to print to.
	 * @param msg Message containing the LON data.
	 */
	private void printLonDeviceTable(PrintWriter out, Message msg) {

		/*
		 * Get the data each lon object contains.
		 */
		Collection lons = msg.getChildren();
		if (lons.size() == 0) {
			out.println("<br><br>No Lon devices present.");
		} else {

			// First the objects are printed to a table.
			out.println("<table border=\"1\">");
			/*
			 * Print a table title.
			 */
			out.println(
				"<tr><th>Name</th>" +
				"<th>Type</th>" +
				"<th>Active</th>" +
				"<th>State</th>" +
				"<th></th>" +
				"</tr>");

			Iterator i = lons.iterator();
			while (i.hasNext()) {
				FluidObject obj = (FluidObject) i.next();
				if(obj.getId().getMethod().equals("is_all")) {
					out.println("<tr>");
					/*
					 * Print the lon object name.
					 */
					out.println("<td>" + obj.getAttributeValue("name") + "</td>");
					/*
					 * Print the lon device type
					 */
					String type = obj.getAttributeValue("type");
					out.println("<td>" + type + "</td>");
					/*
					 * print the active status
					 */
					out.println("<td>" + obj.getAttributeValue("active") + "</td>");
					/*
					 * Finally print the lon device state.
					 */
					out.println("<td>" + (obj.getAttributeValue("state") != null?obj.getAttributeValue("state"):"") + "</td>");
					/*
					 * Add on and off buttons if the lon object
					 * is active and of type "switch" or "dimmer".
					 */
					if("true".equals(obj.getAttributeValue("active")) &&
					   (type.equals("switch") || type.equals("dimmer"))) {
						out.print("<td><form method=\"post\">");
						out.print("<input type=\"hidden\" value=\"" + obj.getId().getObject() + "\" name=\"object\"/>");
						out.print("<input type=\"submit\" value=\"on\" name=\"lon\"/>");
						out.print("<input type=\"submit\" value=\"off\" name=\"lon\"/>");
						out.println("</form></td>");
					}
					out.println("</tr>");
				}
			}
			out.println("</table>");
			
			out.println("<br><a href=\"?page=lon\">Refresh</a>");
		}
	}

	public int handleClick(HttpServletRequest request) throws java.io.IOException, javax.servlet.ServletException {

		/*
		 * Get the request parameters.
		 */
		if(request.getParameter("lon") != null) {
			handleLon(request);
		}

		return ConfigPage.HANDLED_NOW_PRINT;
	}

	public void handleLon(HttpServletRequest request) throws java.io.IOException {

		/*
		 * Get the submit button value and parse its value.
		 */
		String doit = request.getParameter("lon");
		if(doit.equals("on") || doit.equals("off")) {
			/*
			 * Get the lon object name.
			 */
			String object = request.getParameter("object");

			MessageSender ms = new MessageSender("lonconf");

			if (isLonObject(ms, object)) {
				/*
				 * Create a set method for the lon object.
				 */
				String fcml = object + ".set state=" + "\"" + doit + "\"";

				tellLon(ms, fcml);
				try {
					Thread.sleep(1000);
					//Wait to let the message through before exiting the browser thread.
				} catch (Exception e) {}
			}

			ms.stop();
		}
	}

	/**
	 * Checks that the given name is one of the
	 * lon objects reported by the lon agent.
	 */
	private boolean isLonObject(MessageSender ms, String object) {
		if (object == null) {
			return false;
		}
		int tracer = tellLon(ms, "get");
		Message msg = ms.getResponseWithTracer("_tracer", Integer.toString(tracer), 3000);
		if (msg == null) {
			return false;
		}
		Iterator i = msg.getChildren().iterator();
		while (i.hasNext()) {
			FluidObject obj = (FluidObject) i.next();
			if ("is_all".equals(obj.getId().getMethod()) && object.equals(obj.getId().getObject())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Helper method to tell something to
	 * the lon agent. Creates a lon fcml message
	 * and sends it.
	 */
	private int tellLon(MessageSender ms, String method) {

		ClientId id = ms.getId();
		int nonce = rand.nextInt();

		/*
		 * Create lon message with a tracer value.
		 */
		Fcml fcml = new Fcml(id, "lon1@" + id.getDomain());
		String nonceValue = String.valueOf(nonce);
		fcml.putAttribute("_tracer", nonceValue);
		/*
		 * Add MethodId.
		 */
		fcml.addChild(new FluidObject(new MethodId(method)));
		/*
		 * Send the message.
		 */
		ms.doSendMessage(fcml);

		return nonce;
	}

	public String getMenuName() {
		return "LonWorks";
	}

	public String getPageName() {
		return "lon";
	}

	public String getRefreshRate() {
		return null;
	}

	public boolean isActive(String routerResponse) {
		if("false".equals(System.getProperty("core.lon.enable"))) {
			return false;
		}
		return true;
	}

	public void refresh() {}
}
