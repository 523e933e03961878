/*
 * Accepts TCP connections on the port given by core.xsp.port and hands each socket to a new
 * SocketHandler, on a daemon thread that the constructor starts. stop clears running and then
 * waits until the accept loop has ended, stopped every handler and closed the server socket. The
 * accept loop signals that end through RUNNING_LOCK.
 */
package com.quanetra.core;

import com.quanetra.commons.CommServer;
import com.quanetra.commons.Logger;
import com.quanetra.commons.LoggerFactory;
import com.quanetra.commons.ThreadUtils;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SocketCommServer implements CommServer
{
	private final Logger logger = LoggerFactory.getLogger(SocketCommServer.class);
	/**
	 * Guarded by its own monitor, because both the accept loop and the shutdown code in finally
	 * touch it.
	 */
	private List handlers = new ArrayList();
	private Object RUNNING_LOCK = new Object();
	private boolean running = true;
	
  public void stop()
  {
  	synchronized (RUNNING_LOCK)
  	{
	  	if (running)
	  	{
	  		running = false;
	  		
	  		try
	  		{
	  			// Blocks until the accepter's finally block calls notifyAll; wait gives up the
	  			// lock so that block can take it.
	  			RUNNING_LOCK.wait();
	  		}
	  		catch (InterruptedException ignore) {}
	  	}
  	}
  }
  
  public SocketCommServer()
  {
    ThreadUtils.runDaemon(new SocketAccepter(), "SocketAccepter");
  }
  
  private class SocketAccepter implements Runnable
  {
    public void run()
    {
      ServerSocket socket = null;
      SocketHandler handler;
      int port = Integer.getInteger("core.xsp.port").intValue();
      
      try
      {
      	socket = new ServerSocket(port);
      	
      	// set a 3s timeout on accept()
      	socket.setSoTimeout(3000);
      	
      	// The 3s accept timeout throws an IOException that is ignored, so running is rechecked at
      	// least every 3 seconds even with no clients.
      	while (running)
      	{
	      	try
	      	{
	      		Socket s = socket.accept();
	      		logger.debug("Socket connection from " + s.getInetAddress());
	      		
	      		// Checked again because accept may return after stop; a socket accepted that late
	      		// gets no handler.
	      		if (running)
	      		{
	      			synchronized (handlers)
	      			{
		      			// handlers whose client has gone are dropped
		      			for (Iterator it = handlers.iterator(); it.hasNext(); )
		      				if (!((SocketHandler)it.next()).isRunning())
		      					it.remove();
		      			handler = new SocketHandler(s);
		      			handlers.add(handler);
		      			logger.debug("Socket handler added for " + s.getInetAddress());
	      			}
	      		}
	      	}
	      	catch (IOException ignore) {}
      	}
      }
      catch (IOException e)
      {
      	if (running)
      	{
	      	logger.error("Unable to create server socket on port " + port + ": " + e.getMessage());
	      	// If the server socket cannot be created while still running, the whole process ends
	      	// with status 1.
	      	System.exit(1);
      	}
      }
      finally
      {
  			synchronized (handlers)
  			{
      		for (Iterator it = handlers.iterator(); it.hasNext(); )
      		{
      			handler = (SocketHandler)it.next();
      			handler.stop();
      		}
      		
      		try
      		{
      			socket.close();
      		}
      		catch (IOException e)
      		{
      			logger.error("Unable to close server socket on port " + port + ": " + e.getMessage());
      		}
  			}
  			
  			synchronized (RUNNING_LOCK)
  			{
  				RUNNING_LOCK.notifyAll();
  			}
      }
    }
  }
}
