/*
 * Server side of an in-process pipe, bound to one DirectClientPipe. On construction it links
 * itself back to that client and registers with the MessageRouter. Messages for the client go
 * straight into the client's queue, and the queue counters are read from it.
 */
package com.quanetra.core;

import com.quanetra.commons.BasePipe;
import com.quanetra.commons.ClientId;
import com.quanetra.commons.Message;

public class ServerDirectPipe extends BasePipe implements ServerPipe
{
	private DirectClientPipe client;
	
	public void stop()
	{
		MessageRouter.getInstance().removePipe(this);
		// Once client is cleared, the counters report 0 and sendMessage and sendToRouter do
		// nothing.
		client = null;
	}

	public long getMessages()
	{
		if (client != null)
			return client.getMessages();
		else
			return 0;
	}

	public int getMessagesQueued()
	{
		if (client != null)
			return client.getMessagesQueued();
		else
			return 0;
	}

	public int getMaxMessagesQueued()
	{
		if (client != null)
			return client.getMaxMessagesQueued();
		else
			return 0;
	}

	public void sendToRouter(Message msg)
	{
		if (client != null)
			MessageRouter.getInstance().queueMessage(msg, this);
	}

	public void sendMessage(Message msg)
	{
		if (client != null)
			client.addMessageToQueue(msg);
	}
	
	public String getConnectionType()
	{
		return PipeFactory.DIRECT;
	}

  public ServerDirectPipe(ClientId id, String type, DirectClientPipe client)
  {
  	this.client = client;
  	this.type = type;
  	this.id = id;
  	client.setServerPipe(this);
  	MessageRouter.getInstance().addPipe(this);
  }
}
