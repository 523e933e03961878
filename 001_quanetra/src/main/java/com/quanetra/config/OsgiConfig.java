/*
 * Shows the OSGi framework start level and a table of bundles, and lets the user toggle the start
 * level and start or stop bundles. refresh asks the oma agent through a MessageSender for the
 * framework start level and the bundle list, storing them in frameworkStartlevel and bundles,
 * which printPage then renders. handleClick turns submitted buttons into oma messages. A
 * startlevel button sends confirm_bundles or unconfirm_bundles, and a button named after a listed
 * bundle sends that bundle's start or stop method. Each request carries a random _tracer
 * attribute.
 */
package com.quanetra.config;

import com.quanetra.commons.ClientId;
import com.quanetra.commons.Fcml;
import com.quanetra.commons.FluidObject;
import com.quanetra.commons.MethodId;
import com.quanetra.commons.XmlNode;
import com.quanetra.oma.OmaUtil;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import javax.servlet.http.HttpServletRequest;

/**
 * An implementation of the handler interface
 * for the OSGi config page. This class queries
 * and controls the osgi bundles through oma messages.
 *
 */
public class OsgiConfig implements ConfigPage {

	private Random rand = new Random();

	/**
	 * Holds -1 when refresh got no start_level. printPage then shows unknown, and action buttons
	 * stay disabled for bundles with a known start level of 0 or more.
	 */
	private int frameworkStartlevel;
	/**
	 * Maps each symbolic name to its BundleInfo; refresh clears and refills it, and handleClick
	 * acts only on names still present.
	 */
	private HashMap bundles;

	public static final String START_BUNDLE = "start";
	public static final String STOP_BUNDLE = "stop";
	/**
	 * printPage appends a number to this prefix for the button label and handleClick strips the
	 * same prefix to parse the number back, so both rely on the same text.
	 */
	public static final String TOGGLE_STARTLEVEL = "Toggle to ";

	public OsgiConfig() {
		super();
	}

	public String getMenuName() {
		return "OSGi";
	}

	public String getPageName() {
		return "osgi";
	}

	public String getRefreshRate() {
		return "15";
	}

	public boolean isActive(String routerResponse) {
		return true;
	}
	
	public void printPage(PrintWriter out) {

		// The toggle offers the level just below the service bundle level when the framework is at
		// or above it, and otherwise the service bundle level itself. With a service level of 5, a
		// framework at 6 gets Toggle to 4 and one at 3 gets Toggle to 5.
		int activationStartlevel = OmaUtil.getServiceBundleStartlevel();

		if(frameworkStartlevel >= activationStartlevel) {
			activationStartlevel--;
		}

		/*
		 * Print the framework startlevel.
		 */
		out.println("<div class=\"panel\">");
		out.println("<div class=\"panel_header\">OSGi Framework</div>");
		out.println("<form method=post>");
		out.println("Framework startlevel is " + (frameworkStartlevel>=0? ""+frameworkStartlevel : "unknown") + ". ");
		out.println("<input type=\"submit\" value=\"" + TOGGLE_STARTLEVEL + activationStartlevel + "\" name=\"startlevel\">");
		out.println("</form>");
		out.println("</div>");

		/*
		 * Print a bundle title
		 */
		out.println("<div class=\"panel\">");
		out.println("<div class=\"panel_header\">OSGi Bundles</div>");

		if (bundles == null || bundles.size() <= 0) {
			/*
			 * When the osgi framework is updated
			 * the list of bundles can be empty.
			 */
			out.println("<hr>");
			out.println("<p>OSGi bundle status temporarily changing.");
			out.println("<form method=post><input type=\"submit\" value=\"refresh\"></form>");
		} else {
			out.println("<hr>");
			/*
			 * Construct a table of the bundles.
			 */
			out.println("<table>");
			/*
			 * Print a table title.
			 */
			out.println("<tr><th>OSGi Bundle</th><th>Version</th><th>State</th><th>SL</th><th>Action</th></tr>");

			/*
			 * We sort the keys.
			 */
			ArrayList keys = new ArrayList(bundles.keySet());
			// Sorting the names gives a stable row order, since HashMap iteration order is
			// unspecified.
			Collections.sort(keys);

			/*
			 * Print a row for each bundle.
			 */
			for (int i = 0; i < keys.size(); i++) {

				String bname = (String) keys.get(i);
				BundleInfo bi = (BundleInfo) bundles.get(bname);
	
				out.println("<tr>");
	
				out.println("<td>" + bname + "</td><td>" + bi.version + "</td><td>" + bi.state + "</td><td>" + bi.startlevel + "</td>");

				// an unknown start level is taken as above the framework's: the button is disabled
				int startlevel = bi.startlevel.equals("unknown") ? Integer.MAX_VALUE : Integer.parseInt(bi.startlevel);

				boolean isHomeBundle = bname.startsWith("4hm_");

				/*
				 * Print the actions to be taken only for
				 * bundles whose name starts with "4hm_".
				 */
				if(isHomeBundle) {
					
					String op = null;

					// Active bundles get a stop button, resolved or installed ones a start button,
					// and any other state gets no action cell. The button is named by the symbolic
					// name so handleClick can look it up in bundles, and it is disabled when the
					// bundle's start level is above the framework's.
					if(bi.state.equals("active")) {
						op = "stop";
					} else if(bi.state.equals("resolved") || bi.state.equals("installed")) {
						op = "start";
					}
	
					if (op != null) {
						out.println("<td><form method=post>");
						if(startlevel <= frameworkStartlevel) {
							out.println("<input type=\"submit\" value=\"" + op + "\" name=\"" + bname + "\">");
						} else {
							out.println("<input type=\"submit\" value=\"" + op + "\" disabled=\"true\" name=\"" + bname + "\">");
						}
						out.println("</form></td>");
					}
				}

				out.println("</tr>");
			}

			out.println("</table>");

		}

		out.println("</div>");

	}

	public int handleClick(HttpServletRequest request) {

		// Every parameter other than page is treated as a command; a form submission includes only
		// the submit button that was clicked.
		Enumeration params = request.getParameterNames();
		while (params.hasMoreElements()) {
			String code = (String) params.nextElement();
			if(code.equals("page")) {
				continue;
			}
			if(code.equals("startlevel")) {
				// "Toggle to 4" yields 4. A level at or above the service bundle level confirms
				// the bundles, and a lower one unconfirms them.
				int newstartlevel = Integer.parseInt(request.getParameter(code).substring(TOGGLE_STARTLEVEL.length()));
				MessageSender ms = new MessageSender("osgiconf");
				ClientId id = ms.getId();
				String tracer = String.valueOf(rand.nextInt());
				Fcml fcml = new Fcml(id, "oma@" + id.getDomain());
				fcml.putAttribute("_tracer", tracer);
				if (newstartlevel >= OmaUtil.getServiceBundleStartlevel()) {
					fcml.addChild(new FluidObject(new MethodId("confirm_bundles")));
				} else {
					fcml.addChild(new FluidObject(new MethodId("unconfirm_bundles")));
				}
				ms.doSendMessage(fcml);

				continue;
			}
			String bundleId = code;
			String action = request.getParameter(code);

			// Values other than start and stop are skipped, so unrelated parameters are ignored.
			if (!START_BUNDLE.equals(action) && !STOP_BUNDLE.equals(action)) {
				continue;
			}

			BundleInfo bi = (bundles == null) ? null : (BundleInfo) bundles.get(bundleId);
			if (bi == null) {
				// the bundle is no longer listed
				continue;
			}

			MessageSender ms = new MessageSender("osgiconf");
			ClientId id = ms.getId();
			String tracer = String.valueOf(rand.nextInt());
			Fcml fcml = new Fcml(id, "oma@" + id.getDomain());
			fcml.putAttribute("_tracer", tracer);
			// The method is the stored id plus the action, so bundle 12 with stop gives
			// bundle12.stop.
			String method = bi.id + '.' + action;
			fcml.addChild(new FluidObject(new MethodId(method)));
			ms.doSendMessage(fcml);
		}

		return ConfigPage.HANDLED_NOW_PRINT;
	}

	public void refresh() {

		MessageSender ms = new MessageSender("osgiconf");

		// Reset before the query so a missing or late reply leaves the level shown as unknown.
		this.frameworkStartlevel = -1;

		/*
		 * Get osgi config data
		 */
		ClientId id = ms.getId();
		String tracer = String.valueOf(rand.nextInt());
		Fcml fcml = new Fcml(id, "oma@" + id.getDomain());
		fcml.putAttribute("_tracer", tracer);
		fcml.addChild(new FluidObject(new MethodId("_config.get")));
		ms.doSendMessage(fcml);
		XmlNode recvd = ms.getResponseWithTracer("_tracer", tracer, 5000);
		if(recvd != null) {
			// start_level is read from the first child of the _config.get reply.
			String value = ((XmlNode)recvd.getChildren().iterator().next()).getAttributeValue("start_level");
			if(value != null) {
				this.frameworkStartlevel = Integer.parseInt(value);
			}
		}

		/*
		 * Get a list of current bundles.
		 */

		if (bundles == null)
			bundles = new HashMap();
		else bundles.clear();

		/*
		 * Get osgi bundle data
		 */
		id = ms.getId();
		tracer = String.valueOf(rand.nextInt());
		fcml = new Fcml(id, "oma@" + id.getDomain());
		fcml.putAttribute("_tracer", tracer);
		fcml.addChild(new FluidObject(new MethodId("get")));
		ms.doSendMessage(fcml);
		recvd = ms.getResponseWithTracer("_tracer", tracer, 5000);
		// If the bundle list does not arrive within 5000 ms, bundles stays empty and printPage
		// shows the temporarily-changing notice. The sender is stopped on this path as well as at
		// the end.
		if(recvd == null) {
			ms.stop();
			return;
		}
		Iterator i = recvd.getChildren().iterator();
		while (i.hasNext()) {
			XmlNode xn = (XmlNode) i.next();
			String bname = xn.getAttributeValue("symbolic_name");
			String bundleId = xn.getAttributeValue("id");
			String version = xn.getAttributeValue("version");
			String state = xn.getAttributeValue("state");
			String startlevel = xn.getAttributeValue("start_level");
			// Entries without a symbolic name cannot be keyed and are dropped; a later entry with
			// the same name replaces an earlier one.
			if (bname == null)
				continue;
			bundles.put(
				bname,
				new BundleInfo(
					bundleId,
					version,
					state,
					startlevel));
		}

		ms.stop();
	}

	/**
	 * Holds one bundle's reply attributes as strings, with a missing version, state or start level
	 * replaced by unknown, and the id prefixed with bundle to form the oma object name.
	 */
	private class BundleInfo {
		public String id;
		public String version;
		public String state;
		public String startlevel;

		public BundleInfo(
			String bundleId,
			String version,
			String state,
			String startlevel) {

			this.id = "bundle" + bundleId;
			this.version = version;
			this.state = state;
			this.startlevel = startlevel;

			if (version == null) {
				this.version = "unknown";
			}
			if (state == null) {
				this.state = "unknown";
			}
			if (startlevel == null) {
				this.startlevel = "unknown";
			}
		}

	}
}
