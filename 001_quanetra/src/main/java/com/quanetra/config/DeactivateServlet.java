/*
 * Answers deactivation requests. GET and POST both hand the request to
 * DeactivateConfig.handleCPDeactivate with false as the second argument, then reply with a fixed
 * XML body reporting status 200. The single DeactivateConfig is created in init and reused for
 * every request this servlet instance serves.
 */
package com.quanetra.config;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DeactivateServlet extends HttpServlet 
{


	public static final String tracerName = "_tracer"; //$NON-NLS-1$

	private DeactivateConfig deactivateCfg;
	
	@Override
	public void init(ServletConfig config) throws ServletException 
	   {
	      super.init(config);
	      // Created once here, so doPost depends on init having run first.
	      deactivateCfg = new DeactivateConfig();
	      System.out.println("TRACE: DeactivateServlet init");
	   }
	

	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
	{
		long t = System.currentTimeMillis();
		System.out.println("TRACE: DeactivateServlet doGet. t=" + t);
		doPost(req, resp);
	}
	

	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
	{
		System.out.println("TRACE: DeactivateServlet doPost");
		
		PrintWriter out = resp.getWriter();
		// Whatever this call does, the body below is written the same way, with no check of its
		// outcome.
		deactivateCfg.handleCPDeactivate(req, false);
		out.println("<cp><status>200</status></cp>");  //$NON-NLS-1$
		resp.setStatus(HttpServletResponse.SC_OK);
	}
	
	
	public String getServletInfo()
	{
		System.out.println("TRACE: DeactivateServlet getServletInfo");
		return ("Deactivation" + " for Acme Control Point"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	
}
