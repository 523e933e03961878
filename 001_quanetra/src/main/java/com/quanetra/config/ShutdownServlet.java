package com.quanetra.config;

import com.quanetra.commons.Logger;
import com.quanetra.commons.LoggerFactory;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/**
 * Web page related servlet to shut down the control point.
 */
public class ShutdownServlet extends HttpServlet {
    private final Logger logger = LoggerFactory.getLogger(ShutdownServlet.class);

    /**
     * Internal tracer name.
     */
    public static final String tracerName = "_tracer";

    /**
     * Bundle context for the control point.
     */
    private BundleContext bundleContext = null;

    /**
     * Constructor.
     *
     * @param bundleContext bundle context
     */
    public ShutdownServlet(BundleContext bundleContext) {
        super();
        this.bundleContext = bundleContext;
    }

    /**
     * Called by the framework to initialize the servlet.
     *
     * @param config servlet config
     * @throws ServletException servlet exception
     */
    public void init(ServletConfig config) throws ServletException {
        super.init(config);
        System.out.println("TRACE: ShutdownServlet init");
    }

    /**
     * GET requests are forwarded to POST request processing.
     *
     * @param request  HTTP servlet request
     * @param response HTTP servlet response
     * @throws ServletException servlet exception
     * @throws IOException      I/O exception
     */
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        long t = System.currentTimeMillis();
        System.out.println("TRACE: ShutdownServlet doGet. t=" + t);

        doPost(request, response);

        long e = System.currentTimeMillis();
        System.out.println("TRACE: ShutdownServlet doGet done. t=" + e);
    }

    /**
     * Handles POST requests.  Invokes shutdown method.
     *
     * @param request  HTTP servlet request
     * @param response HTTP servlet response
     * @throws ServletException servlet exception
     * @throws IOException      I/O exception
     */
    protected void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        Object msg = null;
        System.out.println("TRACE: ShutdownServlet doPost");

        handleCPShutdown();

        PrintWriter w = response.getWriter();
        w.println("<cp><status>200</status></cp>");
        response.setStatus(HttpServletResponse.SC_OK);
    }

    /**
     * Handles the actual shutdown.
     */
    protected void handleCPShutdown() {
        System.out.println("TRACE: ShutdownServlet handleCPShutdown");
        logger.info("ShutdownServlet handleCPShutdown");

        // Stop the framework system bundle.
        if (bundleContext != null) {
            Bundle systemBundle = bundleContext.getBundle(0);
            int systemBundleState = systemBundle.getState();
            if (systemBundleState == Bundle.ACTIVE) {
                System.out.println("TRACE: ShutdownServlet stopping bundle 0...");
                logger.info("ShutdownServlet stopping bundle 0...");

                try {
                    systemBundle.stop();
                } catch (Exception e) {
                    logger.warn("Failed to shutdown CP:" + e.getMessage());
                }

            } else {
                logger.error("shutdown servlet found inactive framework bundle.");
            }
        }
    }

    /**
     * HttpServlet override method.
     *
     * @return servlet info string
     */
    public String getServletInfo() {
        System.out.println("TRACE: ShutdownServlet getServletInfo");
        return "Shutdown for 4HomeMedia Control Point";
    }
}
