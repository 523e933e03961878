/*
 * Serves the configuration web UI from a fixed list of ConfigPage objects built once in init. A
 * GET resolves the wanted page from the request or the session, refreshes it, and wraps its HTML
 * in a shared header, menu and footer. A POST first lets that page handle the click, then
 * reprints, shows a reboot countdown and restarts the core, or shows the countdown and sends a
 * reset message to the router. The menu asks the router for its state on every print and lists
 * only the pages that declare themselves active for that reply. The current page is kept per
 * thread so the menu can mark it.
 */
package com.quanetra.config;

import com.quanetra.commons.ClientId;
import com.quanetra.commons.Fcml;
import com.quanetra.commons.FluidObject;
import com.quanetra.commons.IOUtils;
import com.quanetra.commons.Logger;
import com.quanetra.commons.LoggerFactory;
import com.quanetra.commons.Message;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 *
 * The servlet which handles configuration requests and prints out the pages
 * 
 */
public class ConfigServlet extends HttpServlet
{
  private final Logger logger = LoggerFactory.getLogger(ConfigServlet.class);

  public static final String tracerName = "_tracer";

  /**
   * The list is built once and shared by all requests; its first entry is the default page and
   * always appears in the menu.
   */
  private ArrayList pages;
  
  // the page of the request this thread serves
  private ThreadLocal currPage = new ThreadLocal();

  public void init()
  {
    // This guard keeps the list from being rebuilt when getPage, getDefaultPage or printMenu call
    // init again.
    if (pages == null)
    {
      pages = new ArrayList(10);

      pages.add(new AboutConfig());
      pages.add(new OsgiConfig());
      pages.add(new NetworkConfig());
      pages.add(new SysConfig());
      pages.add(new JarConfig());
      pages.add(new LoggingConfig());
      pages.add(new CameraConfig());
      pages.add(new LonConfig());
      pages.add(new ZWaveConfig());
      pages.add(new ZigbeeConfig());

      // This sets the page only for the thread running init; request threads set their own page in
      // printPage.
      setCurrPage(getDefaultPage());
    }
  }
  
  private ConfigPage getCurrPage() {
    return (ConfigPage) currPage.get();
  }

  private ConfigPage getPage(String page)
  {
    // A null name yields null, which callers replace with the default page.
    if (page == null) return null;

    if (pages == null) init();
    for (int i = 0; i < pages.size(); i++)
    {
      ConfigPage temp = (ConfigPage) pages.get(i);
      if (page.equals(temp.getPageName()))
      {
        return temp;
      }
    }
    return null;
  }

  private ConfigPage getDefaultPage()
  {
    if (pages == null) init();
    return (ConfigPage) pages.get(0);
  }

  private void setCurrPage(ConfigPage page) {
    // An unknown page name arrives here as null from getPage, so it falls back to the default
    // page.
    if (page == null) currPage.set(getDefaultPage());
    else currPage.set(page);
  }
  
  private void setCurrPage(String pageName) {
    if (pageName == null) setCurrPage(getDefaultPage());
    else setCurrPage(getPage(pageName));
  }

  protected void printPage(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
  {
      HttpSession session = request.getSession();
    String page = request.getParameter("page");
    // A page named in the request wins; otherwise the one stored in the session from the last view
    // is reused, so a plain GET stays on the same page.
    if (page == null) 
      page = (String)session.getAttribute("page");
    
    setCurrPage(page);
    ConfigPage currPage = getCurrPage();
    // The resolved name is stored rather than the requested one, so an unknown name is replaced by
    // the default in the session.
    session.setAttribute("page", currPage.getPageName());
    // Refreshing before any output lets the page fetch its data before its refresh rate and
    // content are printed.
    currPage.refresh();
      
    response.setContentType("text/html;charset=UTF-8");
    PrintWriter out = response.getWriter();

    printHeader(out, currPage.getRefreshRate(), null);
    printMenu(out);
    out.println("<br>");
    
    // each form carries the page it is on, so that its post reaches that page's handleClick
    StringWriter pageText = new StringWriter();
    currPage.printPage(new PrintWriter(pageText));
    // The match on the opening form tag ignores case; on the cams page, <form method=post> becomes
    // <form action="?page=cams" method=post>.
    out.print(pageText.toString().replaceAll("(?i)<form ", "<form action=\"?page=" + currPage.getPageName() + "\" "));

    printFooter(out);
    out.close();
  }

  protected void printHeader(PrintWriter out, String refresh, String onLoadFunction)
  {
    out.println("<html>");
    out.println("<head>");
      out.println("<meta http-equiv=\"Pragma\" content=\"no-cache\">");
      out.println("<meta http-equiv=\"Cache-Control\" content=\"no-cache\">");
      out.println("<meta http-equiv=\"Expires\" content=\"0\">");
    // A refresh meta tag is added only when the page supplies a rate, and the rate is used
    // verbatim as its content.
    if (refresh != null) out.println("<meta http-equiv=\"refresh\" content=\"" + refresh + "\">");

    printStyle(out);
    
    // The title comes from two system properties; if either is unset, the text null appears in its
    // place.
    String title = System.getProperty("core.manufacturer.name") + " " + System.getProperty("core.model.name") + " Configuration";
    
    out.println("<title>" + title + "</title>");
    out.println("</head>");
    if (onLoadFunction != null) out.println("<body onload=\"" + onLoadFunction + "\">");
    else out.println("<body>");
    out.println("<center>");
    out.println("<div id=\"outer\">");
    
    out.println("<h1>" + title + "</h1>");
    out.println("<br>");
  }

  protected void printFooter(PrintWriter out)
  {
    out.println("</div>");
    out.println("</body>");
    out.println("</html>");
  }
  
  private String href(String text, String link) {
    return "<a href=\"" + link + "\">" + text + "</a>";
  }
  
  private String menuItem(ConfigPage page) {
    // Compares by reference with this thread's current page, which is shown in bold without a
    // link.
    if (page == getCurrPage()) return "<b>" + page.getMenuName() + "</b>";
    else return href(page.getMenuName(), "?page=" + page.getPageName());
  }

  protected void printMenu(PrintWriter out)
  {
    // Pages beyond the first are shown only if active for the router's response
    String routerResponse = getRouterResponse();

    if (pages == null) init();                                               
    out.println(menuItem((ConfigPage)pages.get(0)));
    // The loop starts at 1 because the first page is printed above without an isActive check.
    for (int i = 1; i < pages.size(); i++)
    {
      ConfigPage temp = (ConfigPage) pages.get(i);
      if (temp.isActive(routerResponse))
      {
        out.println("&nbsp;&nbsp;");
        out.println(menuItem(temp));
      }
    }
  }

  protected void printStyle(PrintWriter out)
  {
    out.println("<style>");
    out.println("body {font-family: sans-serif;}");
    out.println("h1 {margin: 0; font-size: 25px;}");
    out.println("p {margin: 0;}");
    out.println("#outer {width: 1000;}");
    out.println(".panel {border: thin solid black; width: 600; padding: 0 0 10 0; margin: 20 0 0 0;}");
    out.println(".wide_panel {border: thin solid black; width: 1000; padding: 0 0 10 0; margin: 20 0 0 0;}");
    out.println(".panel_header {width: 100%; padding: 5 0 5 0; margin: 0 0 10 0; font-weight: bold; background-color: #1111aa; color: white;}");
    out.println(".warning {font-size: smaller; padding: 10; border: thin solid black; margin: 10; text-align: left; background-color: #ffffee;}");
    out.println("table, td {border-color: #666; border-style: solid; }");
    out.println("table {border-width: 0; border-spacing: 0; border-collapse: collapse; }");
    out.println("td {margin: 0; padding: 4px; border-width: 1px; background-color: #FFE; }");
    out.println("th {background-color: #fff; border-width: 0px; }");
    out.println("</style>");
  }
  
  protected void printRebootPage(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException 
  {
    response.setContentType("text/html;charset=UTF-8");
    PrintWriter out = response.getWriter();

    printHeader(out, null, "countdown()");
    out.println("<script type=\"text/javascript\">");
    // The countdown starts at 120, and timeout reschedules itself every second until it reaches
    // zero and then loads /config.
    out.println("t = 120;");
    out.println("function timeout() {");
    out.println("  if(t > 0) {");
    out.println("    document.getElementById('refresh_message').innerHTML = 'This page will be automatically refreshed in ' + t + ' seconds.';");
    out.println("    t--;");
    out.println("    setTimeout('timeout()', 1000);");
    out.println("  } else {");
    out.println("    document.getElementById('refresh_message').innerHTML = 'Refreshing...';");
    out.println("    location.href='/config';");
    out.println("  } ");
    out.println("}");
    out.println("function countdown() {");
    out.println("  timeout();");
    out.println("}");
    out.println("</script>");
    out.println("<div class=\"panel\">");
    out.println("<div class=\"panel_header\">Rebooting</div>");
    out.println("<p>Please wait while the device reboots.");
    out.println("<br><br>");
    out.println("<div id=\"refresh_message\"/>");
    out.println("</div>");
    printFooter(out);
    
    out.flush();
  }

  protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
  {
      // a GET only shows a page; the pages' forms post their actions
      printPage(request, response);
  }

  protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
  {
    ConfigPage page = getPage(request.getParameter("page"));
    if (page == null) page = getDefaultPage();

    // The page named in the post's query string, which printPage adds to every form, decides which
    // handler runs.
    int action = page.handleClick(request);
    
    if (action == ConfigPage.HANDLED_NOW_PRINT) {
      // The reprint reuses the same request, so the page parameter keeps the user on the page just
      // posted.
      printPage(request, response);
      return;        
    } else if (action == ConfigPage.HANDLED_NOW_REBOOT) {
      // The countdown page is written before the restart is triggered.
      printRebootPage(request, response);    
      IOUtils.restartCore();
    } else if (action == ConfigPage.HANDLED_NOW_RESET) {
      printRebootPage(request, response);    
      MessageSender fcomClient = new MessageSender();
      ClientId deviceConfId = fcomClient.getId();
      Fcml reset = new Fcml(deviceConfId, "router@" + deviceConfId.getDomain());

      // return value does not matter
      FluidObject restartField = new FluidObject("<reset/>");
      restartField.putAttribute("a", "08914260");
      restartField.putAttribute("b", "28912070");

      reset.addChild(restartField);
      // The message carries no tracer, and no reply is awaited.
      fcomClient.doSendMessage(reset);
    }
  }

  private boolean isFileUpload(HttpServletRequest request)
  {
    String val = request.getContentType();
    return val != null && val.indexOf("multipart/form-data") > -1;
  }
  
  private String getRouterResponse() {
    String routerResponse = null;

    try {
        MessageSender sender = new MessageSender();
        ClientId senderId = sender.getId();
        // A fixed tracer is used here rather than a random one, and the reply's full text is what
        // each page's isActive receives.
        String tracerVal = "routerget";
        Fcml msg = new Fcml(senderId, "router@"+senderId.getDomain());
        msg.putAttribute(ConfigServlet.tracerName, tracerVal);
        msg.addChild(new FluidObject("<get />"));
        sender.doSendMessage(msg);
        Message response = sender.getResponseWithTracer(ConfigServlet.tracerName, tracerVal, 4000L);
        // The result stays null on timeout or IOException, and each page's isActive then receives
        // null.
        if (response != null) routerResponse = response.toString();
        sender.stop();
    } catch (IOException ioe) {
        logger.warn("Got no response to router GET : " + ioe.getMessage());
    }
    
    return routerResponse;
  }

  /** 
   * Returns a short description of the servlet.
   */
  public String getServletInfo()
  {
    return "Configuration for 4Home Control Point";
  }

}
