/*
 * Fetches version information from the router and renders it as the About panel. The servlet calls
 * refresh before printPage, so each view first asks the router for installed package versions and
 * then for the core version. Both requests share one short-lived message client, and the answers
 * are stored in fields that printPage reads. The fields persist across refreshes, so a request
 * that gets no reply leaves the previously fetched values on screen.
 */
package com.quanetra.config;

import com.quanetra.commons.ClientId;
import com.quanetra.commons.Fcml;
import com.quanetra.commons.FluidObject;
import com.quanetra.commons.Logger;
import com.quanetra.commons.LoggerFactory;
import com.quanetra.commons.MethodId;
import com.quanetra.commons.XmlNode;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.Random;

import javax.servlet.http.HttpServletRequest;

public class AboutConfig implements ConfigPage {
  private final Logger logger = LoggerFactory.getLogger(AboutConfig.class);

  /**
   * These fields are null until the first successful refresh, and printPage shows placeholder text
   * for any field still null.
   */
  private String domain = null;
  private String firmVersion = null;
  private String coreVersion = null;
  private String linuxVersion = null;
  /**
   * Supplies the random tracer values that pair each request with its reply.
   */
  private Random rand = new Random();
  
  public String getMenuName() { return "About"; }
  public String getPageName() { return "about"; }
  public String getRefreshRate() { return null; }
  
  public boolean isActive(String routerResponse) { return true; }
    
  public void printPage(PrintWriter out) {
    out.println("<div class=\"panel\">");
    out.println("<div class=\"panel_header\">About</div>");
    out.println("<table>");
    out.println("<tr><th colspan=\"2\">" + ((domain == null) ? "Unactivated" : domain) + "</th></tr>");
    out.println("<tr><th>Package</th><th>Version</th></tr>");
    out.println("<tr><td>kernel</td><td>" + ((linuxVersion == null) ? "Unavailable" : linuxVersion) + "</td></tr>");
    out.println("<tr><td>root</td><td>" + ((firmVersion == null) ? "Unavailable" : firmVersion) + "</td></tr>");
    out.println("<tr><td>core</td><td>" + ((coreVersion == null) ? "Unavailable" : coreVersion) + "</td></tr>");
    out.println("</table>");
    out.println("</div>");
  }

  public int handleClick(HttpServletRequest request) {
    // The page prints no form, so any post to it just redisplays it.
    return ConfigPage.HANDLED_NOW_PRINT;
  }

  public void refresh() {
    try {
      // An IOException from the exchange is logged and swallowed, so the page still prints with
      // whatever values are already held.
      getAllReleaseInfo();
    } catch (IOException e) {
      logger.warn("Failed to get 'about' info in config: " + e.getMessage(), e);
    }
  }

  private void getAllReleaseInfo() throws IOException {
    // One client carries both requests; it is handed to getReleaseInfo and stopped after the
    // second exchange, or earlier when the first reply is missing.
    MessageSender packageClient = new MessageSender("aboconf");
    ClientId id = packageClient.getId();
    // The domain is recorded before any reply arrives, so the header shows it even if the router
    // never answers.
    domain = id.getDomain();
    String packTracer = String.valueOf(rand.nextInt());
    Fcml requestRSP = new Fcml(id, "router@" + id.getDomain());
    requestRSP.putAttribute(ConfigServlet.tracerName, packTracer);
    requestRSP.addChild(new FluidObject(new MethodId("get")));
    requestRSP.addChild(new FluidObject(new MethodId("_installed_packages.get")));
    packageClient.doSendMessage(requestRSP);
    // Waits up to ten seconds for a reply carrying the same tracer attribute; null means no
    // matching reply arrived in time.
    XmlNode result = packageClient.getResponseWithTracer(ConfigServlet.tracerName, packTracer, 10 * 1000L);

    if (result == null) {
      packageClient.stop();
      // Returning here skips the core-version query, so coreVersion keeps its previous value.
      return;
    }

    Iterator resultIt = result.getChildren().iterator();
    while (resultIt.hasNext()) {
      FluidObject current = (FluidObject)resultIt.next();
      // Only children whose object id begins with _installed_packages carry versions; if several
      // match, the last one's root and kernel attributes win.
      if (current.getId().getObject().startsWith("_installed_packages")) {
        firmVersion = current.getAttributeValue("root");
        linuxVersion = current.getAttributeValue("kernel");
      }
    } 
            
    getReleaseInfo(packageClient);
    packageClient.stop();
  }

  private void getReleaseInfo(MessageSender sender) {
    ClientId id = sender.getId();
    String tracerVal = String.valueOf(rand.nextInt());
    Fcml requestRSP = new Fcml(id, "router@" + id.getDomain());
    requestRSP.putAttribute(ConfigServlet.tracerName, tracerVal);
    requestRSP.addChild(new FluidObject(new MethodId("_about.get")));
    sender.doSendMessage(requestRSP);
    // The wait is two seconds, shorter than the package query; on timeout coreVersion is left
    // unchanged.
    XmlNode result = sender.getResponseWithTracer(ConfigServlet.tracerName, tracerVal, 2000L);
    if (result == null) {
          return;
    }
    // Only the first child of the reply is read, and its version attribute becomes the core
    // version.
    XmlNode node = (XmlNode)result.getChildren().iterator().next();
    coreVersion = node.getAttributeValue("version");        
  }  
}
