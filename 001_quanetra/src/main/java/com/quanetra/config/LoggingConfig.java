package com.quanetra.config;

import com.quanetra.commons.IOUtils;
import com.quanetra.commons.Logger;
import com.quanetra.commons.LoggerFactory;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

import org.osgi.service.log.LogService;

/**
 * Displays the log level information and log output through web pages for
 * the Control Point application.  Debug logging can be turned on or off on
 * the "Logging" page, and an indication of whether the log level is
 * persistent is given.  The "Save" button makes the current setting
 * persistent and the "Forget" button drops the saved setting.  The maximum
 * number of log messages is handled the same way.
 */
public class LoggingConfig implements ConfigPage {
    private final Logger logger = LoggerFactory.getLogger(LoggingConfig.class);
    private final String[] MAX_MESSAGES_VALUES = new String[] { "2000", "4000",
            "8000", "16000", "24000", "32000" };
    private boolean debugLogging; // whether debug logging is enabled
    private boolean loggingStateIsFPP; // indicates whether the log level is persistent
    private String maxMsgs;
    private boolean maxMsgsIsFPP;

    private static final String TURN_ON = "Turn On"; //$NON-NLS-1$
    private static final String TURN_OFF = "Turn Off"; //$NON-NLS-1$
    private static final String SAVE_BUTTON = "Save"; //$NON-NLS-1$
    private static final String CLEAR_BUTTON = "Forget"; //$NON-NLS-1$

    @Override
    public String getMenuName() {
        return "Logging"; //$NON-NLS-1$
    }

    @Override
    public String getPageName() {
        return "log"; //$NON-NLS-1$
    }

    @Override
    public String getRefreshRate() {
        return null;
    }

    @Override
    public boolean isActive(String routerResponse) {
        return true;
    }

    @Override
    public void printPage(PrintWriter writer) {
        writer.println("<div class=\"wide_panel\" >"); //$NON-NLS-1$

        writer.println("<div class=\"panel_header\">Core Logging</div>"); //$NON-NLS-1$
        writer.println("<table>"); //$NON-NLS-1$
        writer.println("<tr>"); //$NON-NLS-1$

        writer.println("<td><form method=post>"); //$NON-NLS-1$
        writer.println("Debug is " + (debugLogging ? "On" : "Off") + " : "); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        writer.println("<input type=\"submit\" value=\""
                + (debugLogging ? TURN_OFF : TURN_ON)
                + "\" name=\"logLevel\">"); //$NON-NLS-1$ //$NON-NLS-2$
        writer.println("</form></td>"); //$NON-NLS-1$
        if (loggingStateIsFPP) {
            writer.println("<td><form method=post>"); //$NON-NLS-1$
            writer.println("Log level now persistent: "); //$NON-NLS-1$
            writer.println("<input type=\"submit\" value=\"" + CLEAR_BUTTON
                    + "\" name=\"logLevel\">");
            writer.println("</form></td>");
        } else {
            writer.println("<td><form method=post>"); //$NON-NLS-1$
            writer.println("Log level now transient: "); //$NON-NLS-1$
            writer.println("<input type=\"submit\" value=\"" + SAVE_BUTTON
                    + "\" name=\"logLevel\">");
            writer.println("</form></td>");
        }

        writer.println("<td><form method=\"post\">"); //$NON-NLS-1$
        writer.println("Max lines: "); //$NON-NLS-1$
        writer.println("<select name=\"maxMsgs\">"); //$NON-NLS-1$
        writer.println("<option>" + maxMsgs + "</option>"); //$NON-NLS-1$ //$NON-NLS-2$
        for (int i = 0; i < MAX_MESSAGES_VALUES.length; i++) {
            String s = MAX_MESSAGES_VALUES[i];
            if (s.indexOf("/") == -1) { //$NON-NLS-1$
                writer.println("<option>" + s + "</option>"); //$NON-NLS-1$ //$NON-NLS-2$
            }
        }
        writer.println("</select>"); //$NON-NLS-1$
        writer.println("<input type=\"submit\" value=\"set\">"); //$NON-NLS-1$
        writer.println("</form>");
        writer.println("</td>"); //$NON-NLS-1$

        if (maxMsgsIsFPP) {
            writer.println("<td><form method=post>"); //$NON-NLS-1$
            writer.println("Max now persistent: "); //$NON-NLS-1$
            writer.println("<input type=\"submit\" value=\"" + CLEAR_BUTTON
                    + "\" name=\"maxMsgs\">");
            writer.println("</form></td>");
        } else {
            writer.println("<td><form method=post>"); //$NON-NLS-1$
            writer.println("Max now transient: "); //$NON-NLS-1$
            writer.println("<input type=\"submit\" value=\"" + SAVE_BUTTON
                    + "\" name=\"maxMsgs\">");
            writer.println("</form></td>");
        }

        writer.println("</tr></table>"); //$NON-NLS-1$

        getLinesFromLog(writer, System
                .getProperty("core.logging.output"), LoggerFactory //$NON-NLS-1$
                .getMaxMessages()
                + 10);

        writer.println("</div>"); //$NON-NLS-1$
        writer.println("<div class=\"wide_panel\">"); //$NON-NLS-1$

        writer.println("<div class=\"panel_header\">Previous Core Logging</div>"); //$NON-NLS-1$

        String fileName = IOUtils.replaceString(System
                .getProperty("core.logging.output"), //$NON-NLS-1$
                "messages", "prev_messages"); //$NON-NLS-1$ //$NON-NLS-2$
        getLinesFromLog(writer, fileName, LoggerFactory.getMaxMessages() + 10);
        writer.println("</div>"); //$NON-NLS-1$
    }

    private void getLinesFromLog(PrintWriter writer, String fileName, int lines) {
        writer.println("<textarea rows=\"15\" cols=\"120\">"); //$NON-NLS-1$
        try {
            writer.println(IOUtils.getCommandOutput("tail -n "
                    + lines
                    + " " //$NON-NLS-1$
                    + fileName));
        } catch (IOException e) {
            logger
                    .error("Failed to read log file '" + fileName + "': " + e.getMessage());
        }
        writer.println("</textarea>"); //$NON-NLS-1$
    }

    @Override
    public int handleClick(HttpServletRequest req) throws IOException,
            ServletException {
        if (req.getParameter("logLevel") != null) {
            handleLogLevel(req);
        } else if (req.getParameter("maxMsgs") != null) {
            handleMaxMsgs(req);
        }
        return ConfigPage.HANDLED_NOW_PRINT;
    }

    /**
     * Receive the user's maximum message count specification and set, save
     * or forget it.
     * 
     */
    private void handleMaxMsgs(HttpServletRequest req) throws IOException {
        String value = req.getParameter("maxMsgs");
        if (value.equals(SAVE_BUTTON)) {
            LoggerFactory.saveMaxMessages();
        } else if (value.equals(CLEAR_BUTTON)) {
            LoggerFactory.unsaveMaxMessages();
        } else {
            LoggerFactory.setMaxMessages(Integer.parseInt(value));
        }
    }

    /**
     * Receive the user's log level specification and set the Control Point's
     * logging level.
     * 
     */
    private void handleLogLevel(HttpServletRequest req) throws IOException {
        String value = req.getParameter("logLevel");
        if (value.equals(TURN_ON)) {
            LoggerFactory.setLogLevel(LogService.LOG_DEBUG);
        } else if (value.equals(TURN_OFF)) {
            LoggerFactory.setLogLevel(LogService.LOG_INFO);
        } else if (value.equals(SAVE_BUTTON)) {
            LoggerFactory.saveLogLevel();
        } else if (value.equals(CLEAR_BUTTON)) {
            LoggerFactory.unsaveLogLevel();
        }
    }

    /**
     * Set the instance variables that indicate the log level and the
     * maximum message count.
     * 
     */
    @Override
    public void refresh() {
        debugLogging = LoggerFactory.isDebugEnabled();
        loggingStateIsFPP = LoggerFactory.isLoglevelPermanent();
        maxMsgs = "" + LoggerFactory.getMaxMessages();
        maxMsgsIsFPP = LoggerFactory.isMaxMessagesPermanent();
    }
}
