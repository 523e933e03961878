/*
 * Lets the user view and set HTTP login credentials for cameras known to the ipc service.
 * printPage queries ipc directly on every view, prints one row per camera, and records each camera
 * id in cams in display order. A later save post goes to handleSet, which reads back a name and a
 * password field for each recorded id and sends one set request per camera. A save therefore
 * covers only the cameras listed by the most recent print. All messages go through the two tellIPC
 * helpers, which address ipc in the sender's domain and tag each request with a random tracer.
 */
package com.quanetra.config;

import com.quanetra.commons.ClientId;
import com.quanetra.commons.Fcml;
import com.quanetra.commons.FluidObject;
import com.quanetra.commons.MethodId;
import com.quanetra.commons.ThreadUtils;
import com.quanetra.commons.XmlNode;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Random;

import javax.servlet.http.HttpServletRequest;

/**
 * Configuration page for camera login credentials.
 */
public class CameraConfig implements ConfigPage {
  private Random rand = new Random();
  /**
   * Holds the camera ids from the last printed table and is shared by every request this instance
   * serves; handleSet consumes it and clears it.
   */
  private ArrayList cams;
  
  public CameraConfig() {
    cams = new ArrayList();
  }
  
  public String getMenuName() { return "Cameras"; }

  public String getPageName() { return "cams"; }

  public String getRefreshRate() { return null; }
  
  public void printPage(PrintWriter out) {
    XmlNode result = null;
    MessageSender sender = new MessageSender("camconf");
    // The int tracer is turned back into the same text the request carried, so the reply can be
    // matched; Integer.toString and String.valueOf give identical strings.
    int tracerVal = tellIPC(sender, new MethodId("get"));
    result = sender.getResponseWithTracer(ConfigServlet.tracerName, Integer.toString(tracerVal), 5000L);
    // The sender is stopped right after the five-second wait, whether or not a reply came.
    sender.stop();

    out.println("<div class=\"panel\">");
    out.println("<div class=\"panel_header\">Camera Security</div>");
    out.println("<form method=post>");
    if (result != null) {
      printCameraTable(out, result);
    } else {
      out.println("IPC not available.");
    }
    out.println("</form>");
    out.println("</div>");
  }

  /** Generates an HTML table containing all the cameras found in result */
  private void printCameraTable(PrintWriter out, XmlNode result) {
    Collection children = result.getChildren();
    if (children.size() == 0) {
      out.println("No Cameras present.");
    } else {
      out.println("Enter credentials for cameras that require login for access.");
      out.println("<form method=post>");
      out.println("<table>");
      out.println("<tr><th>Name</th><th>IP Addr</th><th>User Name</th><th>Password</th></tr>");
      // The list is cleared only when the reply has children, so an empty or missing reply leaves
      // the previous ids in place.
      cams.clear();
      Iterator it = children.iterator();
      while (it.hasNext()) {
        FluidObject obj = (FluidObject)it.next();
        MethodId id = obj.getId();

        // Only is_all entries whose type attribute is camera become rows; all other children of
        // the reply are skipped.
        if ((id.getMethod().equals("is_all"))&&
        ("camera".equals(obj.getAttributeValue("type")))) {
          out.println("<tr>");
          
          // Object holds the unique camera id.
          String camid = id.getObject();
          cams.add(camid);
          out.println("<td>" + escapeHtml(obj.getAttributeValue("name")) + "</td>");
          out.println("<td>" + escapeHtml(obj.getAttributeValue("ip_address")) + "</td>");
          
          String user = obj.getAttributeValue("http_auth_name");
          String pass = obj.getAttributeValue("http_auth_password");
          
          // Field names are the camera id plus .name or .pass, the same keys handleSet looks up; a
          // missing stored value gives an empty field.
          out.println("<td><input type=\"text\" size=\"12\" name=\"" + escapeHtml(camid) + ".name\" value=\"" + ((user != null) ? escapeHtml(user) : "") + "\"></td>");
          out.println("<td><input type=\"password\" size=\"12\" name=\"" + escapeHtml(camid) + ".pass\" value=\"" + ((pass != null) ? escapeHtml(pass) : "") + "\"></td>");
          out.println("</tr>");
        }
      }
      out.println("</table>");
      out.println("<input type=\"submit\" value=\"save\" name=\"cameraset\">");
      out.println("</form>");        
    }
  }

  /** Escapes text for use in HTML content and attribute values. */
  private static String escapeHtml(String text) {
    // Null stays null. Each of the four characters becomes its entity, so a"b<c gives
    // a&quot;b&lt;c, and every other character is copied unchanged.
    if (text == null) return null;
    StringBuffer sb = new StringBuffer(text.length());
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      switch (c) {
        case '&': sb.append("&amp;"); break;
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        case '"': sb.append("&quot;"); break;
        default: sb.append(c);
      }
    }
    return sb.toString();
  }
  
  public int handleClick(HttpServletRequest request) {
    
    // cameraset is the name of the save button, so its presence marks a credentials save.
    if (request.getParameter("cameraset") != null) {
      handleSet(request);
    } else if (request.getParameter("ipcset") != null) {
      String timeoutTxt = request.getParameter("offlinecount");
      if (timeoutTxt != null) {
        // The offline count text is passed on unparsed as the inactive_poll_count setting.
        saveConfigAttribute("inactive_poll_count", timeoutTxt);
      }
    } 
    return ConfigPage.HANDLED_NOW_PRINT;
  }
  
  private void handleSet(HttpServletRequest request) {
    ArrayList fos = new ArrayList();
    
    // The loop walks the ids from the last print, not the posted parameters, so fields for other
    // ids are ignored, and an absent field gives a null value.
    for (int i = 0; i < cams.size(); i++) {
      String camid = (String)cams.get(i);
      
      String name, pass;
      name = request.getParameter(camid + ".name");
      pass = request.getParameter(camid + ".pass");
      
      // The camera id becomes the object part of the method, so id cam1 becomes cam1.set.
      FluidObject obj = new FluidObject(new MethodId(camid + ".set"));
      obj.putAttribute("http_auth_name", name);
      obj.putAttribute("http_auth_password", pass);
      
      fos.add(obj);
    }
    
    // With no recorded ids, nothing is sent.
    if (fos.size() > 0) {
      MessageSender sender = new MessageSender("camconf");
      tellIPC(sender, fos);
      // No reply is read; the sender stays open for two seconds and is then stopped.
      ThreadUtils.sleep(2000L);
      sender.stop();
    }

    // Clearing means the next print must rebuild the id list before another save can take effect.
    cams.clear();
  }
  
  private void saveConfigAttribute(String key, String val) {
    FluidObject field = new FluidObject(new MethodId("_config.set"));
    field.putAttribute(key, val);

    ArrayList fos = new ArrayList();
    fos.add(field);

    MessageSender sender = new MessageSender("camconf");
    tellIPC(sender, fos);
    ThreadUtils.sleep(2000L);
    sender.stop();    
  }
  
  /**
   * Sends every FluidObject in fos as a child of one message and returns the tracer; the callers
   * here ignore it because they wait for no reply.
   */
  private int tellIPC(MessageSender sender, ArrayList fos) {
    int deviceTracerInt = 0;
    ClientId deviceConfId = sender.getId();
    deviceTracerInt = rand.nextInt();
    String deviceTracerVal = String.valueOf(deviceTracerInt);
    Fcml requestRSP = new Fcml(deviceConfId, "ipc@" + deviceConfId.getDomain());
    requestRSP.putAttribute(ConfigServlet.tracerName, deviceTracerVal);

    for (int i = 0; i < fos.size(); i++) {
      requestRSP.addChild((FluidObject)fos.get(i));
    }
    sender.doSendMessage(requestRSP);
    return deviceTracerInt;
  }

  /**
   * Single-method form used for the get query, with the same addressing and tracer handling as the
   * list form.
   */
  private int tellIPC(MessageSender sender, MethodId method) {
    int deviceTracerInt = 0;
    ClientId deviceConfId = sender.getId();
    deviceTracerInt = rand.nextInt();
    String deviceTracerVal = String.valueOf(deviceTracerInt);
    Fcml requestRSP = new Fcml(deviceConfId, "ipc@" + deviceConfId.getDomain());
    requestRSP.putAttribute(ConfigServlet.tracerName, deviceTracerVal);

    requestRSP.addChild(new FluidObject(method));
    sender.doSendMessage(requestRSP);
    return deviceTracerInt;
  }
  
  public void refresh() {
    // Not necessary
  }

  public boolean isActive(String routerResponse) {
    // The menu shows this page only when the router's reply text contains ipc anywhere; a missing
    // reply hides it.
    return (routerResponse != null) ? (routerResponse.indexOf("ipc") != -1) : false;
  }
}
