package com.quanetra.core;

import com.quanetra.commons.BasePipe;
import com.quanetra.commons.ClientId;
import com.quanetra.commons.Logger;
import com.quanetra.commons.LoggerFactory;
import com.quanetra.commons.Message;
import com.quanetra.commons.MessageQueue;
import com.quanetra.commons.ThreadUtils;

import java.io.IOException;
import java.io.OutputStream;

public class ServerSocketPipe extends BasePipe implements ServerPipe, Runnable
{
	private final static Logger logger = LoggerFactory.getLogger(ServerSocketPipe.class);
  private OutputStream out;
  private SocketHandler handler;
  private MessageQueue sendQueue;
  private boolean running = true;
  private final Object OUT_LOCK = new Object();
  
  public void sendMessage(Message msg)
  {
  	sendQueue.queueMessage(msg);
  }
  
  public long getMessages()
  {
  	return sendQueue.getMessages();
  }
  
  public int getMessagesQueued()
  {
  	return sendQueue.getMessagesQueued();
  }
  
  public int getMaxMessagesQueued()
  {
  	return sendQueue.getMaxMessagesQueued();
  }
  
  public void run()
  {
  	String cmd;
  	Message msg;
  	
  	while (running)
  	{
  		msg = (Message)sendQueue.dequeueMessageWait();
  		
  		if (msg != null)
  		{
  			cmd = msg.toStringBuffer(null, null, false).append('\u0000').toString();
  			synchronized (OUT_LOCK)
  			{
	  			if (out != null)
	  			{
		  			try
			      {
			      	out.write(cmd.getBytes());
			      	out.flush();
			      }
			      catch (IOException e) 
			      {
			      	logger.info("Error writing to socket- " + e.getMessage());
			        stop();
			      }
			      catch (java.lang.IllegalStateException ignore)
			      {}
	  			}
  			}
  		}
  	}
  }
  
  public void sendToRouter(Message msg)
  {
    MessageRouter.getInstance().queueMessage(msg,this);
  }
  
  public void stop()
  {
  	if (running)
  	{
  		running = false;
  		MessageRouter.getInstance().removePipe(this);
  		handler.stop();
  	}
  	
  	sendQueue.stop();
  	
  	synchronized (OUT_LOCK)
  	{
	    if (out != null)
	    {
	      try
	      {
	      	out.close();
	      	out = null;
	      }
	      catch (IOException ignore) {}
	    }
  	}
  }
  
  public void communicationInterrupted()
  {
  	super.communicationInterrupted();
  	stop();
  }
  
  public String getConnectionType()
  {
    return PipeFactory.SOCKET;
  }

  public ServerSocketPipe(ClientId id, OutputStream out, String type, SocketHandler handler)
  {
    this.id = id;
    this.out = out;
    this.type = type;
    this.handler = handler;
    sendQueue = new MessageQueue();
    ThreadUtils.run(this,"Socket Sender Thread");
  }
}
