/*
 * Answers status queries by running GetstatusConfig.handleCPGetstatus and copying the activated
 * and registered attributes from the reply's first child into a small XML body. GET is delegated
 * to POST and wrapped with timestamp traces. When no reply node comes back, the response is a 500
 * with an empty body.
 */
package com.quanetra.config;

import com.quanetra.commons.FluidObject;
import com.quanetra.commons.XmlNode;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class GetstatusServlet extends HttpServlet 
{
	  public static final String ATTRIBUTE_REGISTERED = "registered"; //$NON-NLS-1$
	  private GetstatusConfig getstatusCfg;
	              
		  
	@Override
	public void init(ServletConfig config) throws ServletException 
	   {
	      super.init(config);
	      // One GetstatusConfig serves all requests. Its MessageSender field is static, so
	      // concurrent calls use that same field.
	      getstatusCfg = new GetstatusConfig();
	      System.out.println("TRACE: GetstatusServlet init");
	   }
	

	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
	{
		long t = System.currentTimeMillis();
		System.out.println("TRACE: GetstatusServlet doGet. t=" + t);
		doPost(req, resp);
		t = System.currentTimeMillis();
		System.out.println("TRACE: GetstatusServlet doGet done. t=" + t);
	}
	

	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
	{
		System.out.println("TRACE: GetstatusServlet doPost");
		
		PrintWriter out = resp.getWriter();
		String activatedValue = "false";
		String registeredValue = "false";
		
	    // Blocks on an HTTP round trip to the gateway, and may also wait up to three seconds for
	    // the serial number on first use.
	    XmlNode statusReply =  getstatusCfg.handleCPGetstatus(req, resp);
	    if (statusReply != null)
	    {
	    	List<?> children = statusReply.getChildren();	    	
			// The first child is printed with String.valueOf and parsed again as a FluidObject,
			// which presumes the reply has at least one child.
			FluidObject statusNode = new FluidObject(String.valueOf(children.get(0)));
			activatedValue = statusNode.getAttributeValue("activated");	    	
			registeredValue = statusNode.getAttributeValue(ATTRIBUTE_REGISTERED);
			// For activated=true and registered=false this writes
			// <cp><status><activated>true</activated><registered>false</registered></status></cp>.
			out.println("<cp>"+"<status>" +"<" + "activated" + ">" + activatedValue + "</" + "activated" + ">" + "<" + ATTRIBUTE_REGISTERED + ">" + registeredValue + "</" + ATTRIBUTE_REGISTERED + ">" + "</status>" + "</cp>"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$// //$NON-NLS-4$
			resp.setStatus(HttpServletResponse.SC_OK);
	    }
	    else
	    {
	    	// The writer was already obtained but nothing is written, so the client sees only the
	    	// status code.
	    	resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
	    }
	}
	
	public String getServletInfo()
	{
		System.out.println("TRACE: GetstatusServlet getServletInfo");
		return ("Getstatus" + " for Acme Control Point"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	
}
