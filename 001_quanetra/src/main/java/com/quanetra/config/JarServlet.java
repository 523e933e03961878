/*
 * Accepts POSTed uploads. init creates one JarConfig that all requests share, and each doPost
 * passes the request to its handleFileUpload with false, then writes a fixed XML reply with status
 * 200. If the handler throws, the exception propagates before any reply body is written.
 */
package com.quanetra.config;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class JarServlet extends HttpServlet 
{
	private JarConfig jarCfg;

	@Override
	public void init(ServletConfig config) throws ServletException 
	   {
	      super.init(config);
	      // Created once per servlet instance, so concurrent doPost calls all use this one object.
	      jarCfg = new JarConfig();
	      System.out.println("TRACE: JarServlet init");
	   }

	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
	{
		System.out.println("TRACE: JarServlet doPost");

		PrintWriter out = resp.getWriter();
		jarCfg.handleFileUpload(req, false);
		out.println("<cp><status>200</status></cp>");  //$NON-NLS-1$
		resp.setStatus(HttpServletResponse.SC_OK);
	}

	public String getServletInfo()
	{
		return ("Jar upload" + " for Acme Control Point"); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
