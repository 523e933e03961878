/*
 * Renders a network settings form and a live interface status panel, and saves submitted settings.
 * refresh loads a ConfigInfo into the ci field, which printPage reads to pre-fill the DHCP choice
 * and the address fields, so refresh must run before printPage. On Linux printPage also asks the
 * router for _network.get through a MessageSender and hands the reply to parseEth. handleClick
 * passes a saveipconfig submission to saveIpConfig, which validates the fields, writes them as
 * KEY=value lines to /etc/staticip.conf and then runs the network restart script.
 */
package com.quanetra.config;

import com.quanetra.commons.ClientId;
import com.quanetra.commons.Fcml;
import com.quanetra.commons.FluidObject;
import com.quanetra.commons.IOUtils;
import com.quanetra.commons.Logger;
import com.quanetra.commons.LoggerFactory;
import com.quanetra.commons.Message;
import com.quanetra.commons.MethodId;
import com.quanetra.commons.XmlNode;

import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.Iterator;
import java.util.Random;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

/**
 * An implementation of the handler interface
 * for the network config page.
 */
public class NetworkConfig implements ConfigPage {

    private final Logger logger = LoggerFactory.getLogger(NetworkConfig.class);
	private static final String NAMESERVER = "nameserver";
	private static final String NAME = "name";
	/**
	 * Source of the tracer values that pair each request sent to the router with its reply.
	 */
	private Random rand = new Random();

	/**
	 * Assigned only by refresh and null until then, so printPage depends on refresh having been
	 * called first.
	 */
	private ConfigInfo ci;

	public NetworkConfig() {
		super();
	}

	public String getMenuName() {
		return "Network";
	}

	public String getPageName() {
		return "network";
	}

	public String getRefreshRate() {
		return null;
	}

	public boolean isActive(String routerResponse) {
		return true;
	}

	public void printPage(PrintWriter out) {

		out.println("<div class=\"panel\">");
		out.println("<div class=\"panel_header\">Network</div>");
		out.println("<form method=post>");
		// Both radio buttons share the name dhcptoggle, so one of dhcpon or dhcpoff is checked
		// according to ci.DHCPEnabled and the chosen one is sent back to saveIpConfig.
		out.println("<input type=radio name=dhcptoggle value=dhcpon " + (ci.DHCPEnabled?"checked":"") + ">Use DHCP<br>");
		out.println("<input type=radio name=dhcptoggle value=dhcpoff " + (ci.DHCPEnabled?"":"checked") + ">Use Static IP configuration<br>");
	
		/*
			Print IP Address entry
		*/
		out.println("<table>");
		out.println("<tr>");
		out.println("<td>IP Address</td>");
		out.println("<td><input maxlength=15 size=15 name=newip value=\""+ ci.IPAddress + "\"></td>");
		out.println("</tr>");
		out.println("<tr>");
		out.println("<td>Subnet Mask</td>");
		out.println("<td><input maxlength=15 size=15 name=newsm value=\""+ ci.SubnetMask + "\"></td>");
		out.println("</tr>");
		out.println("<tr>");
		out.println("<td>Default Gateway</td>");
		out.println("<td><input maxlength=15 size=15 name=newgw value=\""+ ci.Gateway + "\"></td>");
		out.println("</tr>");
		out.println("<tr>");
		out.println("<td>DNS Server 1</td>");
		out.println("<td><input maxlength=15 size=15 name=newdns1 value=\""+ ci.DNS1 + "\"></td>");
		out.println("</tr>");
		out.println("<tr>");
		out.println("<td>DNS Server 2</td>");
		out.println("<td><input maxlength=15 size=15 name=newdns2 value=\""+ ci.DNS2 + "\"></td>");
		out.println("</tr>");
		out.println("</table>");
		
		out.println("<input type=\"submit\" value=\"submit\" name=\"saveipconfig\">");
		out.println("</form>");
		out.println("</div>");

		// The random tracer lets getResponseWithTracer pick the matching reply out of other
		// messages on the pipe, waiting up to 5000 ms. If none arrives the status panel is left
		// out, and the sender is stopped either way.
		if (IOUtils.isLinux()) {
			MessageSender ms = new MessageSender("netconf");
			ClientId id = ms.getId();
			String tracer = String.valueOf(rand.nextInt());
			Fcml fcml = new Fcml(id, "router@" + id.getDomain());
			fcml.putAttribute("_tracer", tracer);
			fcml.addChild(new FluidObject(new MethodId("_network.get")));
			ms.doSendMessage(fcml);
			Message recvd = ms.getResponseWithTracer("_tracer", tracer, 5000);
			if(recvd != null) {
				out.println("<div class=\"panel\">");
				out.println("<div class=\"panel_header\">Status</div>");
				parseEth(out, recvd);
				out.println("<br><a href=\"?page=network\">Refresh</a>");
				out.println("</div>");
			}
			ms.stop();
		}
	}

	private void parseEth(PrintWriter out, XmlNode xml) {

		// Only the first child of the reply is read; its own children are the per-interface and
		// nameserver entries, and default_gateway is one of its attributes.
		XmlNode eth = (XmlNode)xml.getChildren().iterator().next();

		Iterator i = eth.getChildren().iterator();

		String dns = "";

		while (i.hasNext()) {
			FluidObject child = (FluidObject) i.next();
			if (NAMESERVER.equals(child.getId().getMethod())) {
				dns += child.getAttributeValue("ip_address") + ' ';
			} else {
				out.println("<table>");
				out.println("<tr><th colspan=\"2\">" + child.getAttributeValue(NAME) + "</th></tr>");

				// Every attribute other than name becomes a row, with underscores shown as spaces,
				// so ip_address is labelled ip address.
				String[] names = child.getAttributeNames();

				for (int a = 0; a < names.length; a++) {
					if(!names[a].equals(NAME)) {
						out.println("<tr><td>" + names[a].replace('_',' ') + "</td><td>" + child.getAttributeValue(names[a]) + "</td></tr>");
					}
				}
				out.println("</table></br>");
			}
		}

		String defaultgw = eth.getAttributeValue("default_gateway");

		if(defaultgw != null) {
			out.println("<table><tr><th colspan=\"2\">default gateway</th></tr>");
			out.println("<tr><td>ip address</td><td>" + defaultgw + "</td></tr></table></br>");
		}

		if (dns.length() == 0) {
			// no DNS server: both rows stay empty
			dns = " ";
		}
		int spacePosition = dns.indexOf(' ');

		out.println("<table><tr><th colspan=\"2\">dns servers</th></tr>");
		out.println("<tr><td>dns1</td><td>" + dns.substring(0, spacePosition) + "</td></tr>");
		out.println("<tr><td>dns2</td><td>" + dns.substring(spacePosition, dns.length() - 1) + "</td></tr>");
		out.println("</table></br>");

	}

	public int handleClick(HttpServletRequest request) throws javax.servlet.ServletException, java.io.IOException {
		if(request.getParameter("saveipconfig") != null) {
			saveIpConfig(request);
		}
		return ConfigPage.HANDLED_NOW_PRINT;
	}

	/**
	 * Returns without writing anything if newip or newsm is missing or fails validation. An
	 * invalid gateway or DNS value instead writes an empty entry such as GATEWAY=, and a missing
	 * one writes no line at all.
	 */
	public void saveIpConfig(HttpServletRequest request) throws javax.servlet.ServletException, java.io.IOException {
		String ip = request.getParameter("newip");
		String gw = request.getParameter("newgw");
		String sm = request.getParameter("newsm");
		String dns1 = request.getParameter("newdns1");
		String dns2 = request.getParameter("newdns2");

		if(ip == null || sm == null) {
			return;
		}

		String dhcpstr = request.getParameter("dhcptoggle");
		String[] command = new String[2];
		command[0] = new String("/etc/init.d/network");
		command[1] = new String("restart");
		String[] octs;
		int octval;

		// A fresh ConfigInfo, separate from the ci field, supplies the current DHCP state when the
		// form sent no dhcptoggle value.
		ConfigInfo ci = new ConfigInfo();

		StringBuffer staticipconf = new StringBuffer();

		if(dhcpstr != null){
			if(dhcpstr.equals("dhcpon")){
				staticipconf.append("DHCP=ENABLED\n");
			} else {
				staticipconf.append("DHCP=DISABLED\n");
			}
		} else {
			if(ci.DHCPEnabled){
				staticipconf.append("DHCP=ENABLED\n");
			} else {
				staticipconf.append("DHCP=DISABLED\n");
			}
		}

		if(ip != null){
			// An address passes only when splitString yields four parts that each parse to 0..255.
			// A non-numeric part makes Integer.parseInt throw NumberFormatException, which leaves
			// the method before any file is written.
			octs = IOUtils.splitString(ip, ".");
			if(octs.length != 4){
				return;
			}

			// Validate that the ip address is correct
			for(int i = 0; i < 4; i++){
				octval = Integer.parseInt(octs[i]);

				if(octval < 0 || octval > 255){
					return;
				}
			}
			// All validations pass so append to buffer
			staticipconf.append("IP=" + ip + "\n");
		}

		if(sm != null){
			octs = IOUtils.splitString(sm, ".");
			if(octs.length != 4){
				return;
			}

			// Validate that the subnet mask address is correct
			for(int i = 0; i < 4; i++){
				octval = Integer.parseInt(octs[i]);

				if(octval < 0 || octval > 255){
					return;
				}
			}
			// All validations pass so append to buffer
			staticipconf.append("SUBNETMASK=" + sm + "\n");
		}

		if(gw != null){
			boolean bValid = true;
			octs = IOUtils.splitString(gw, ".");
			if(octs.length != 4){
				bValid = false;
			} else {
				// Validate that the gateway is correct
				for(int i = 0; i < 4; i++){
					octval = Integer.parseInt(octs[i]);

					if(octval < 0 || octval > 255){
						bValid = false;
					}
				}
			}
			// All validations pass so append to buffer
			if(bValid){
				staticipconf.append("GATEWAY=" + gw + "\n");				
			} else {
				staticipconf.append("GATEWAY=\n");								
			}
		}

		if(dns1 != null){
			boolean bValid = true;
			octs = IOUtils.splitString(dns1, ".");
			if(octs.length != 4){
				bValid = false;
			} else {
				// Validate that the dns1 is correct
				for(int i = 0; i < 4; i++){
					octval = Integer.parseInt(octs[i]);

					if(octval < 0 || octval > 255){
						bValid = false;
					}
				}
			}
			// All validations pass so append to buffer
			if(bValid){
				staticipconf.append("DNS1=" + dns1 + "\n");				
			} else {
				staticipconf.append("DNS1=\n");								
			}
		}

		if(dns2 != null){
			boolean bValid = true;
			octs = IOUtils.splitString(dns2, ".");
			if(octs.length != 4){
				bValid = false;
			} else {
				// Validate that the dns2 is correct
				for(int i = 0; i < 4; i++){
					octval = Integer.parseInt(octs[i]);

					if(octval < 0 || octval > 255){
						bValid = false;
					}
				}
			}
			// All validations pass so append to buffer
			if(bValid){
				staticipconf.append("DNS2=" + dns2 + "\n");				
			} else {
				staticipconf.append("DNS2=\n");								
			}
		}

		// Write the static ip configuration
		BufferedWriter output = null;
		try
		{
			output = new BufferedWriter(new FileWriter("/etc/staticip.conf"));
			output.write(staticipconf.toString());
		}
		catch(FileNotFoundException ex)
		{
			logger.error("File '/etc/staticip.conf' not found: " + ex.getMessage());
			return;
		}
		output.close();

		// Now re-start the network to implement the new changes
		try{
			// The restart runs only after the file is written and closed, so the network script
			// reads the new settings; a failure to launch it is logged, not thrown.
			Runtime.getRuntime().exec(command, null);
		} catch (IOException e){
			logger.error("Failed executing restart command: " + e.getMessage(), e);
		}

	}

	public void refresh() {
		// Rebuilds ci from ConfigInfo so the next printPage shows the current settings.
		ci = new ConfigInfo();
	}
}
