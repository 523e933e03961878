/*
 * Builds and handles the system configuration page: refresh() asks the time service for clock and
 * sun data via a tracer-tagged message, parseTss() reformats the reply into the string fields, and
 * printPage() renders those fields together with reboot, reset, time zone and portal forms.
 * handleClick() acts on the form that was submitted and returns a ConfigPage code telling the
 * caller whether to reboot, reset or reprint. The fields are shared state between calls, so
 * printPage() shows only what the most recent successful refresh() stored.
 */
package com.quanetra.config;

import com.quanetra.commons.ClientId;
import com.quanetra.commons.Fcml;
import com.quanetra.commons.FluidObject;
import com.quanetra.commons.Message;
import com.quanetra.commons.MethodId;
import com.quanetra.commons.ThreadUtils;
import com.quanetra.commons.XmlNode;
import com.quanetra.core.CorePersistentConfig;

import java.io.PrintWriter;
import java.util.Random;
import java.util.SortedMap;
import java.util.TimeZone;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;

/**
 * Handles the system config page.
 */
public class SysConfig implements ConfigPage {
    /**
     * Set only by parseTss(); while null, printPage() omits the whole Time panel, so the other
     * time fields are never printed before a successful refresh.
     */
    private String time = null;
    private String date = null;
    private String day = null;
    private String maen = null;
    private String time_zone = null;
    private String sunrise = null;
    private String sunset = null;
    private String latitude = null;
    private String longitude = null;

    /**
     * Source of the tracer values that refresh() uses to pick its own reply out of the sender's
     * incoming messages.
     */
    private Random rand = new Random();

    /**
     * Constructor.
     */
    public SysConfig() {
    }

    /**
     * Returns the menu item name.
     *
     * @return name sould start with capital letter
     */
    public String getMenuName() {
        return "System";
    }

    /**
     * Returns the base page name.  Should be distinct enough to work with startsWith without ambiguity.
     *
     * @return page name
     */
    public String getPageName() {
        return "system";
    }

    /**
     * Returns the pages refresh rate.
     *
     * @return seconds (as a string), or null if none is required
     */
    public String getRefreshRate() {
        return null;
    }

    /**
     * Checks if this page is active.
     *
     * @param routerResponse the router's reply to get
     * @return always true
     */
    public boolean isActive(String routerResponse) {
        // The router response is ignored, so the System menu entry is shown in every case.
        return true;
    }

    /**
     * Prints the content for this page.
     *
     * @param w output writer
     */
    public void printPage(PrintWriter w) {
        w.println("<div class=\"panel\">");
        w.println("<div class=\"panel_header\">System</div>");

        w.println("<form method=post>");
        w.println("<input type=\"submit\" value=\"reboot\" name=\"reboot\">");
        w.println("<input type=\"submit\" value=\"reset\" name=\"reset\">");
        w.println("</form>");
        w.println("</div>");

        if (time != null) {
            w.println("<div class=\"panel\">");
            w.println("<div class=\"panel_header\">Time</div>");
            w.println("<table>");
            w.println("<tr><td>Time</td><td>" + time + "</td></tr>");
            w.println("<tr><td>Date</td><td>" + date + "</td></tr>");
            w.println("<tr><td>Day</td><td>" + day + "</td></tr>");
            w.println("<tr><td>MAEN</td><td>" + maen + "</td></tr>");

            // Time zone selector, current zone first, then sorted IDs without a '/'.
            w.println("<tr><td>Time zone</td><td>");
            w.println("<form method=\"post\">");
            w.println("<select name=\"time_zone\">");
            // The current zone is emitted first so the browser preselects it; it may appear again
            // in the sorted list below.
            w.println("<option>" + time_zone + "</option>");
            String[] s = TimeZone.getAvailableIDs();
            // Loading the IDs into a TreeMap sorts them alphabetically and drops any duplicates
            // before they are listed.
            SortedMap m = new TreeMap();
            for (int i=0; i < s.length; i++) {
                m.put(s[i], s[i]);
            }

            Object[] ids = m.values().toArray();
            for (int i=0; i < ids.length; i++) {
                String id = (String)ids[i];
                // Only IDs without a slash are offered, e.g. "UTC" is listed but "Europe/Paris" is
                // skipped.
                if (id.indexOf("/") == -1) {
                    w.println("<option>" + id + "</option>");
                }
            }
            w.println("</select>");
            w.println("<input type=\"submit\" value=\"set\">");
            w.println("</form>");
            w.println("</td></tr>");

            if (sunrise != null) {
                w.println("<tr><td>Sunrise</td><td>" + sunrise + "</td></tr>");
            }
            if (sunset != null) {
                w.println("<tr><td>Sunset</td><td>" + sunset + "</td></tr>");
            }
            if (latitude != null) {
                w.println("<tr><td>Latitude</td><td>" + latitude + "</td></tr>");
            }
            if (longitude != null) {
                w.println("<tr><td>Longitude</td><td>" + longitude + "</td></tr>");
            }
            w.println("</table>");
            w.println("</div>");
        }

        w.println("<div class=\"panel\">");
        w.println("<div class=\"panel_header\">Portal</div>");
        w.println("<form method=\"post\">");
        w.println("<table>");

        w.println("<tr><td>Hostname</td><td>");
        // String concatenation prints the text "null" when the core.pgw.host property is unset.
        w.println("<input name=\"portal_url\" size=\"35\" value=\"" + System.getProperty("core.pgw.host") + "\">");
        w.println("</td></tr>");

        w.println("<tr><td>Security</td><td>");
        // The box is checked only when the property is exactly "true"; any other value or no value
        // leaves it unchecked.
        w.println("<input type=\"checkbox\" name=\"portal_ssl\"" + ("true".equals(System.getProperty("core.pgw.ssl")) ? " checked" : "") + ">" + "Use secure connection");
        w.println("</td></tr>");

        w.println("</table>");
        w.println("<input type=\"submit\" name=\"portal_save\" value=\"save\">");
        w.println("</form>");

        w.println("</div>");
    }

    /**
     * Sends time zone change event.
     *
     * @param t time zone string
     */
    public void setTimeZone(String t) {
        // A sender is created for this single message and stopped at the end, so no connection
        // outlives the call.
        MessageSender ms = new MessageSender();
        ClientId id = ms.getId();

        Fcml m = new Fcml(id, "vns@" + id.getDomain());

        FluidObject obj = new FluidObject(new MethodId("locale.set"));
        obj.putAttribute("type", "locale");
        obj.putAttribute("time_zone", t);
        m.addChild(obj);
        ms.doSendMessage(m);

        // Wait before stopping the sender.
        ThreadUtils.sleep(3000);

        // Because of the preceding sleep, the request thread is blocked for about three seconds on
        // every time zone change.
        ms.stop();
    }

    /**
     * Retrieves system config data.
     */
    public void refresh() {
        MessageSender ms = new MessageSender();
        ClientId id = ms.getId();

        // The random tracer is attached to the request so that getResponseWithTracer() can match
        // the reply to this request.
        String tracer = String.valueOf(rand.nextInt());

        Fcml m = new Fcml(id, "tss@" + id.getDomain());
        m.putAttribute("_tracer", tracer);
        FluidObject obj = new FluidObject(new MethodId("time.get"));
        m.addChild(obj);
        ms.doSendMessage(m);

        // Waits up to 10000 ms; on timeout msg is null and the time fields keep whatever the
        // previous refresh stored.
        Message msg = ms.getResponseWithTracer("_tracer", tracer, 10000);
        if (msg != null) {
            parseTss(msg);
        }

        // Longitude and latitude come from system properties rather than from the reply, so they
        // are updated even when the time service does not answer.
        longitude = System.getProperty("core.conf.longitude");
        latitude = System.getProperty("core.conf.latitude");

        ms.stop();
    }

    /**
     * Parses the TSS object.
     *
     * @param msg message containing FCML
     */
    private void parseTss(XmlNode msg) {
        // Only the first child object is read; a message with no children would make next() throw
        // NoSuchElementException.
        XmlNode obj = (XmlNode) msg.getChildren().iterator().next();

        time = obj.getAttributeValue("time");
        if (time != null) {
            // The raw value is expected as at least four digits, e.g. "0730" becomes "07:30"; a
            // shorter value makes substring throw.
            time = time.substring(0, 2) + ':' + time.substring(2, 4);
        }
        date = obj.getAttributeValue("date");
        if (date != null) {
            // An eight-digit value is split 4-2-2, e.g. "12345678" becomes "1234-56-78".
            date = date.substring(0, 4) + '-' + date.substring(4, 6) + '-' + date.substring(6, 8);
        }
        day = obj.getAttributeValue("day");
        maen = obj.getAttributeValue("maen");
        sunrise = obj.getAttributeValue("sunrise");
        if (sunrise != null) {
            sunrise = sunrise.substring(0, 2) + ':' + sunrise.substring(2, 4);
        }
        sunset = obj.getAttributeValue("sunset");
        if (sunset != null) {
            sunset = sunset.substring(0, 2) + ':' + sunset.substring(2, 4);
        }
        time_zone = obj.getAttributeValue("time_zone");
    }

    /**
     * Handles browser click.
     *
     * @param req request
     * @return action flag, 0 no action, 1 reboot, 2 reset
     */
    public int handleClick(HttpServletRequest req) {
        int reboot = 0;
        int reset = 0;
        // The else-if chain means only the first matching parameter is handled, so reboot wins
        // over reset, and a time zone change is ignored when either button is also present.
        if (req.getParameter("reboot") != null) {
            reboot = 1;
        } else if (req.getParameter("reset") != null) {
            reset = 1;
        } else if (req.getParameter("time_zone") != null) {
            setTimeZone(req.getParameter("time_zone"));
        } else if (req.getParameter("portal_url") != null) {
            // The portal settings are saved, and a reboot is requested, only when a persistent
            // config instance exists; otherwise the click falls through to a plain reprint.
            CorePersistentConfig config = CorePersistentConfig.getInstance();
            if (config != null) {
                config.setProperty("core.pgw.host", req.getParameter("portal_url"));
                // A browser sends a checkbox parameter only when the box is checked, so a missing
                // portal_ssl is stored as "false".
                config.setProperty("core.pgw.ssl", (req.getParameter("portal_ssl") == null ? "false" : "true"));
                reboot = 1;
            }
        }

        if (reboot != 0) {
            return ConfigPage.HANDLED_NOW_REBOOT;
        } else if (reset != 0) {
            return ConfigPage.HANDLED_NOW_RESET;
        }

        // Reached for a time zone change, for an unrecognised post, and for a portal save without
        // a config instance.
        return ConfigPage.HANDLED_NOW_PRINT;
    }
}
