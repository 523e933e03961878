/*
 * Server side of an HTTP connection. Messages for the client collect in sendQueue and are taken
 * out one at a time through getMessageToSend, while messages from the client go to the
 * MessageRouter. stop marks the pipe invalid and unregisters it; killSession ends the HTTP session
 * separately.
 */
package com.quanetra.core;

import com.quanetra.commons.BasePipe;
import com.quanetra.commons.ClientId;
import com.quanetra.commons.Message;
import com.quanetra.commons.MessageQueue;

import javax.servlet.http.HttpSession;

public class ServerHttpPipe extends BasePipe implements ServerPipe
{
  private HttpSession session;
  private boolean valid;
  private int receiveNum = 0;
  private MessageQueue sendQueue;
  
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
  
  public void sendToRouter(Message msg)
  {
    MessageRouter.getInstance().queueMessage(msg, this);
  }
  
  public Message getMessageToSend()
  {
  	return (Message)sendQueue.dequeueMessageInstant();
  }
  
  public void sendMessage(Message msg)
  {
  	sendQueue.queueMessage(msg);
  }
  
  public void stop()
  {
    valid = false;
    MessageRouter.getInstance().removePipe(this);
  }

  public void killSession()
  {
  	try
  	{
      // An already invalidated session throws IllegalStateException, which is ignored, so repeated
      // calls are harmless.
      session.invalidate();
  	}
  	catch (IllegalStateException e)
  	{}
  }
  
  public String getConnectionType()
  {
    return PipeFactory.HTTP;
  }
  
  public boolean isValid()
  {
    return valid;
  }
  
  public int startReceive()
  {
    // Wraps to 0 instead of overflowing: after Integer.MAX_VALUE the next call returns 0, so the
    // number is never negative.
    if (receiveNum == Integer.MAX_VALUE)
      receiveNum = 0;
    else
      receiveNum++;
      
    return receiveNum;
  }
  
  public int getReceiveNum()
  {
    return receiveNum;
  }

  public ServerHttpPipe(ClientId id, String type, HttpSession session)
  {
    this.id = id;
    this.type = type;
    this.session = session;
    sendQueue = new MessageQueue();
    valid = true;
  }
}
