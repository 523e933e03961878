package com.quanetra.config;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

public interface ConfigPage
{

  public static final int HANDLED_NOW_PRINT = 0;

  public static final int HANDLED_NOW_REBOOT = 1;

  public static final int HANDLED_NOW_RESET = 2;

  public String getPageName();

  public String getMenuName();

  public void printPage(PrintWriter out);

  public void refresh();

  /**
   * 
   * @param request
   * @return whether a page should be printed immediately (printPage is called) or if we need a new
   *         page
   */
  public int handleClick(HttpServletRequest request) throws IOException, ServletException;

  public String getRefreshRate();

  public boolean isActive(String routerResponse);
}
