/*
 * Forwards GET and POST requests to a URL taken from the request path, and only when that URL's
 * authority matches the core.pgw.host system property. init builds a fixed set of lower-case
 * header names. service parses the target and checks the method and host, then copies the allowed
 * headers and writes the query string as the upstream body. It then streams the upstream status,
 * content type and body back to the caller, and any exception along the way becomes a 500.
 */
package com.quanetra.proxy;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.HashMap;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class Fhp extends HttpServlet {
    /**
     * Used as a set: keys and values are the same lower-case header names, and service only checks
     * membership.
     */
    HashMap requiredHeaders = null;

    @Override
    public void init(ServletConfig config) throws ServletException {
        requiredHeaders = new HashMap();
        String[] headers = new String[] {"accept", "accept-language",
                                         "user-agent", "connection", "cookie", "content-type"};
        for (int i = 0; i < headers.length; i++) {
            requiredHeaders.put(headers[i], headers[i]);
        }
    }

    public void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // parse out the target url
        try {
            String uri = request.getRequestURI();
            String target = uri.substring(uri.indexOf('/', 1) + 1);

            if (target.trim().length() == 0 || target.equals("/fhp")) {
                response.sendError(HttpServletResponse.SC_BAD_REQUEST);
            } else {
                // Method is checked before the host, so a disallowed method gets 405 even for a
                // foreign target. The authority comparison includes any port and ignores case.
                if (!(request.getMethod().equalsIgnoreCase("GET") || request.getMethod().equalsIgnoreCase("POST"))) {
                    response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
                } else if (!System.getProperty("core.pgw.host", "").equalsIgnoreCase(new URL(target).getAuthority())) {
                    // only the portal's host is proxied
                    response.sendError(HttpServletResponse.SC_FORBIDDEN);
                } else {
                    // A missing query string becomes empty, so an empty body is written below.
                    String queryString = request.getQueryString() == null ? "" : request.getQueryString();

                    // open a connection
                    URLConnection con = new URL(target).openConnection();
                    // Must be set before getOutputStream is called below, so that the connection
                    // accepts a request body.
                    con.setDoOutput(true);

                    if (con instanceof HttpURLConnection) {
                        Enumeration e = request.getHeaderNames();
                        while (e.hasMoreElements()) {
                            String name = (String)e.nextElement();
                            // header names are case-insensitive; the list is lower-case
                            if (requiredHeaders.containsKey(name.toLowerCase())) {
                                con.setRequestProperty(name, request.getHeader(name));
                            }
                        }
                        // Set after the copy loop, so it replaces any forwarded content-type,
                        // which fits the query string being sent as form data.
                        con.setRequestProperty("content-type", "application/x-www-form-urlencoded");
                    }

                    // The query string, encoded with the platform default charset, becomes the
                    // upstream request body.
                    con.getOutputStream().write(queryString.getBytes());

                    // For HTTP error statuses HttpURLConnection throws here, so those cases end in
                    // the catch below.
                    InputStream is = con.getInputStream();

                    ServletOutputStream os = response.getOutputStream();
                    if (is != null) {
                        // headers and status must be set before the body commits the response
                        response.setContentType(con.getContentType());
                        if (con instanceof HttpURLConnection) {
                            response.setStatus(((HttpURLConnection)con).getResponseCode());
                        }
                        byte[] buffer = new byte[1024];
                        int read;
                        while ((read = is.read(buffer)) != -1) {
                            os.write(buffer, 0, read);
                        }
                        os.flush();
                    }
                }
            }
        } catch (Exception e) {
            // Covers malformed targets such as a path without a scheme, connection failures and
            // stream errors alike.
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }
}
