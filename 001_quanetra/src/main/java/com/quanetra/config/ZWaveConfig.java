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
import java.util.Random;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

/**
 * Handles Z-Wave configuration via the web page.
 */
public class ZWaveConfig implements ConfigPage {
    private MessageSender zwaClient = null;
    private boolean zwaWorking = false;
    private String zwaStatus = null;
    private boolean zwaveAvailable = false;

    private Random rand = new Random();

    /**
     * Constructor.
     */
    public ZWaveConfig() {
    }

    /**
     * Prints the content for this page.
     *
     * @param w output writer
     */
    public void printPage(PrintWriter w) {
        Message zwaveMsg = null;
        XmlNode nodeMsg = null;

        if (zwaClient == null) {
            MessageSender ms = new MessageSender();
            int tracer = tellZwave(ms, new MethodId("get"), null, null);
            zwaveMsg = ms.getResponseWithTracer("_tracer", Integer.toString(tracer), 3000);
            ms.stop();
            zwaveAvailable = (zwaveMsg != null);

            // Also, send a _status get request.
            ms = new MessageSender();
            tracer = tellZwave(ms, new MethodId("_status.get"), null, null);
            nodeMsg = ms.getResponseWithTracer("_tracer", Integer.toString(tracer), 3000);
            ms.stop();
        }

        w.println("<div class=\"panel\">");
        w.println("<div class=\"panel_header\">Z-Wave</div>");
        w.println("<form method=post>");

        if (nodeMsg != null) {
            Iterator it = nodeMsg.getChildren().iterator();
            while (it.hasNext()) {
                FluidObject obj = (FluidObject) it.next();
                String id = obj.getAttributeValue("home_id");
                if (id != null) {
                    id = id.toUpperCase();
                    w.println("Home ID: " + id + "<br>" + "<br>");
                }
            }
        }

        if (zwaStatus != null) {
            w.println(zwaStatus);
            w.println("<br><br>");
        }

        if (zwaWorking) {
            w.println(" <input type=\"submit\" value=\"cancel\" name=\"zcmd\">");
        } else {
            w.println("<input type=\"submit\" value=\"add\" name=\"zcmd\">");
            w.println("<input type=\"submit\" value=\"remove\" name=\"zcmd\">");
            w.println("<input type=\"submit\" value=\"rediscover\" name=\"zcmd\">");
            w.println("<input type=\"submit\" value=\"learn\" name=\"zcmd\">");
            w.println("<input type=\"submit\" value=\"program\" name=\"zcmd\">");
            w.println("<input type=\"submit\" value=\"reset\" name=\"zcmd\">");
        }

        if (zwaveMsg != null) {
            printZwaveDeviceTable(w, zwaveMsg);
        } else {
            if (!zwaveAvailable) {
                w.println("<br><br>" + "Z-Wave not available.");
            }
        }
        w.println("</form>");

        w.println("</div>");
    }

    /**
     * Prints the actual device table.
     *
     * @param w   page writer
     * @param msg response message to parse
     */
    protected void printZwaveDeviceTable(PrintWriter w, XmlNode msg) {
        Collection col = msg.getChildren();
        if (col.size() == 0) {
            w.println("<br><br>" + "No Z-Wave devices present.");
            return;
        }

        w.println("<br><br>" + "<table>");
        w.println("<tr><th>Name</th><th>Type</th><th>Active</th><th>State</th><th></th></tr>");

        Iterator it = col.iterator();
        while (it.hasNext()) {
            FluidObject obj = (FluidObject) it.next();
            MethodId id = obj.getId();
            if (!id.getMethod().equals("is_all")) {
                continue;
            }

            w.println("<tr>");

            w.println("<td>" + obj.getAttributeValue("name") + "</td>");

            String type = obj.getAttributeValue("type");
            w.println("<td>" + type + "</td>");
            w.println("<td>" + obj.getAttributeValue("active") + "</td>");
            w.println("<td>" + (obj.getAttributeValue("state") != null ? obj.getAttributeValue("state") : "") + "</td>");

            if ("true".equals(obj.getAttributeValue("active"))) {
                if (type.equals("switch") || type.equals("dimmer")) {
                    w.print("<td><form method=\"post\">");

                    // object id for commands
                    w.print("<input type=\"hidden\" value=\"" + id.getObject() + "\" name=\"object\"/>");

                    // Add buttons for commands...
                    if (obj.getAttributeValue("state") != null) {
                        w.print("<input type=\"submit\" value=\"on\" name=\"zcmd\"/>");
                        w.print("<input type=\"submit\" value=\"off\" name=\"zcmd\"/>");
                    }
                    w.println("</form></td>");
                }
            }

            w.println("</tr>");
        }
        w.println("</table>");

        w.println("<br><a href=\"?page=zwave\">Refresh</a>");
    }

    /**
     * Handles browser click.
     *
     * @param req request
     * @return always 0
     * @throws IOException      I/O exception
     * @throws ServletException servlet exception
     */
    public int handleClick(HttpServletRequest req) throws IOException, ServletException {
        if (req.getParameter("zcmd") != null) {
            handleZwave(req);
        }
        return ConfigPage.HANDLED_NOW_PRINT;
    }

    /**
     * Handles a command.
     *
     * @param req servlet request
     * @throws IOException I/O exception
     */
    private void handleZwave(HttpServletRequest req) throws IOException {
        String cmd = req.getParameter("zcmd");

        if (!zwaveAvailable || (!cmd.equals("on") && !cmd.equals("off") && !cmd.equals("reset") && !cmd.equals("add") && !cmd.equals("remove") && !cmd.equals("rediscover") && !cmd.equals("cancel") && !cmd.equals("learn") && !cmd.equals("program"))) {
            return;
        }

        MethodId methodId = null;
        String name = null;
        String value = null;
        boolean destroyIt = false;

        if (cmd.equals("cancel")) {
            methodId = new MethodId("control");
        } else if (cmd.equals("on") || cmd.equals("off")) {
            destroyIt = true;
            methodId = new MethodId(req.getParameter("object") + ".set");
            name = "state";
            value = cmd;
        } else if (cmd.equals("program")) {
            methodId = new MethodId("nodeinfo");
            destroyIt = true;
            zwaStatus = "Node information sent";
        } else {
            methodId = new MethodId(cmd);
        }

        if (zwaClient == null) {
            zwaClient = new MessageSender();
        }
        tellZwave(zwaClient, methodId, name, value);

        ThreadUtils.sleep(1000);

        // Destroy connection for commands that won't be looked for.
        if (destroyIt) {
            if (zwaClient != null) {
                zwaClient.stop();
                zwaClient = null;
            }
        }
    }

    /**
     * Send a message to the zwave service.
     *
     * @param ms     message sender
     * @param id     method id
     * @param name   attribute name or null
     * @param value  attribute value or null if name is null
     * @return tracer id
     */
    private int tellZwave(MessageSender ms, MethodId id, String name, String value) {
        ClientId clientId = ms.getId();

        int tracerId = rand.nextInt();
        String tracer = String.valueOf(tracerId);

        Fcml m = new Fcml(clientId, "zwave1@" + clientId.getDomain());
        m.putAttribute("_tracer", tracer);

        FluidObject obj = new FluidObject(id);
        if (name != null) {
            obj.putAttribute(name, value);
        }
        m.addChild(obj);

        ms.doSendMessage(m);

        return tracerId;
    }

    /**
     * Processes Z-Wave responses.
     *
     * @return true if client must be closed
     */
    private boolean getZwaveResponse() {
        if (zwaClient == null) {
            return false;
        }

        XmlNode msgXml = null;
        while ((msgXml = zwaClient.getMessage()) != null) {
            String from = msgXml.getAttributeValue("from");
            if (from.startsWith("zwave1")) {
                FluidObject obj = (FluidObject) msgXml.getChildren().iterator().next();
                if (obj.getId().getObject().equals("_mode")) {
                    String mode = obj.getAttributeValue("mode");
                    if (mode.equals("control")) {
                        zwaWorking = false;
                        return true;
                    } else {
                        String text = obj.getAttributeValue("text");
                        String status = obj.getAttributeValue("status");
                        zwaStatus = mode + ((status != null) ? (' ' + status + ((text != null) ? (" (" + text + ')') : "")) : "");
                        zwaWorking = true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Returns the menu item name.
     *
     * @return name sould start with capital letter
     */
    public String getMenuName() {
        return "Z-Wave";
    }

    /**
     * Returns the base page name.  Should be distinct enough to work with startsWith without ambiguity.
     *
     * @return page name
     */
    public String getPageName() {
        return "zwave";
    }

    /**
     * Returns the pages refresh rate.
     *
     * @return seconds (as a string)
     */
    public String getRefreshRate() {
        if (zwaClient != null) {
            return "2";
        }
        return null;
    }

    /**
     * Checks if this page is active.
     *
     * @param routerResponse the router's reply to get, which names the connected clients
     * @return true if the Z-Wave driver (zwave1) is connected
     */
    public boolean isActive(String routerResponse) {
        if (routerResponse != null) {
            return routerResponse.indexOf("zwave1") != -1;
        }
        return false;
    }

    /**
     * Retrieves server app data.
     */
    public void refresh() {
        // Close the client once the service reports control mode again.
        if (getZwaveResponse()) {
            zwaClient.stop();
            zwaClient = null;
        }
    }
}
