/*
 * Serves one client socket on a daemon thread that the constructor starts. The first
 * zero-terminated message is read as an InitMessage naming the client and its type. A
 * ServerSocketPipe is built on the socket output, an InitMessage carrying the domain is queued
 * back, and the pipe is registered with the MessageRouter. After that, each further message is
 * parsed and passed to the router until shutdown.
 */
package com.quanetra.core;

import com.quanetra.commons.ClientId;
import com.quanetra.commons.IOUtils;
import com.quanetra.commons.InitMessage;
import com.quanetra.commons.Logger;
import com.quanetra.commons.LoggerFactory;
import com.quanetra.commons.Message;
import com.quanetra.commons.ThreadUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;

class SocketHandler implements Runnable
{
  private final Logger logger = LoggerFactory.getLogger(SocketHandler.class);
  private volatile boolean running = true;
  private Object RUNNING_LOCK = new Object();
  private InputStream socketInput;
  private OutputStream socketOutput;
  private ServerPipe pipe;
  
  public void stop()
  {
  	shutdown();
  }
  
  public boolean isRunning()
  {
  	return running;
  }
  
  private void listenForMessages()
  {
    String msgStr;
    Message msg;
    try
    {
      do
      {
      	try
      	{
      		msgStr = IOUtils.readUntilEOFOrZero(socketInput);
      		
          if (msgStr.length() > 0)
          {
            try
            {
              // A message that fails to parse is logged and dropped, and the connection stays
              // open.
              msg = Message.createMessage(msgStr);
              pipe.sendToRouter(msg);
            }
            catch (IOException e)
            {
            	logger.warn("Socket failed to relay message to router: " + e.getMessage());
            }
          }
      	}
      	catch (SocketTimeoutException e) 
        {}
        catch (IOException e)
        {
        	// Timeouts only loop again, but any other read error ends the connection: shutdown
        	// clears running, so the do-while exits.
        	logger.info("Error reading message: " + e.getMessage());
          shutdown();
        }
      }
      while (running);
    }
    finally
    {
    	synchronized (RUNNING_LOCK)
    	{
    		RUNNING_LOCK.notifyAll();
    	}
    }
  }
  
  private void init() throws IOException
  {
  	String msgStr = IOUtils.readUntilEOFOrZero(socketInput);
  	InitMessage imsg = new InitMessage(msgStr);
  	ClientId clientId;
  	String client = imsg.getClientId();
  	// The domain comes from core.conf.domain, not from the client.
  	clientId = new ClientId(System.getProperty("core.conf.domain"),client);
  	
  	pipe = new ServerSocketPipe(clientId,socketOutput,imsg.getType(),this);
  	
  	InitMessage initmsg = new InitMessage(imsg.getType(),clientId.getClient());
  	initmsg.putAttribute("domain",clientId.getDomain());
  	pipe.sendMessage(initmsg);
  	
  	MessageRouter.getInstance().addPipe(pipe);
  	logger.info("Added socket client " + clientId);
  }
  
  public void run()
  {
    try
    {
      init();
      
      Thread.currentThread().setName("SocketHandler (" + pipe.getId() + ")");
      listenForMessages();
    }
    catch (IOException e)
    {
    	logger.error("SocketHandler init error: " + e.getMessage());
      shutdown();
    }
  }
  
  private void shutdown()
  {
  	// The flag makes shutdown run once. pipe.stop calls back into stop here, and that call returns
  	// at once because running is already false.
  	if (running)
  	{
  		running = false;
  		
      try
      {
        // Closing the socket's input stream closes the socket, which makes a blocked read in
        // listenForMessages fail.
        socketInput.close();
      }
      catch (IOException e) {}
      
      // pipe is still null when init failed before creating it.
      if (pipe != null)
        pipe.stop();
  	}
  }
  
  public SocketHandler(Socket socket) throws IOException
  {
    socketInput = socket.getInputStream();
    socketOutput = socket.getOutputStream();
    ThreadUtils.runDaemon(this, "SocketHandler");
  }
}
