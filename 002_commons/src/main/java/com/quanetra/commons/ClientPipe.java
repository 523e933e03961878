/*
 * Base for client-side pipes. Receive timeouts and statistics all go to the MessageQueue created
 * in the constructor. The connecting flag starts true, and receivers poll it in waitUntilConnected
 * until setDoneConnecting or disable clears it. communicationInterrupted sets it again and reruns
 * doInitialize on a new thread; once disable has run, it does nothing. The broadcast methods wrap
 * objects in an Fcml stamped with this pipe's id and pass it to sendMessage.
 */
package com.quanetra.commons;

public abstract class ClientPipe extends BasePipe
{
	private final Logger logger = LoggerFactory.getLogger(ClientPipe.class);

	protected MessageQueue receiveQueue;

	/**
	 * This starts true, so waitUntilConnected blocks until something clears it.
	 */
	private volatile boolean connecting = true;
	/**
	 * The lock guards the check-and-set in communicationInterrupted, so several failures at once
	 * start only one re-initialization thread.
	 */
	private final Object CONNECTING_LOCK = new Object();
	
	private boolean disabled = false;

	/**
	 * This method should be implemented to return the next message
	 * received by the Pipe, blocking if necessary til one is received.
	 */
	public abstract Message receiveMessage();
	
	public abstract boolean isRunning();

	protected void setId(ClientId id)
	{
		this.id = id;
	}

	public void waitUntilConnected()
	{
		while (connecting)
		{
			// The flag is polled every 100 ms; the loop never ends while connecting stays true.
			ThreadUtils.sleep(100);
		}
	}
	
	protected void setDoneConnecting()
	{
		connecting = false;
	}
	
	public boolean isConnecting()
	{
		return connecting;
	}
	
	/**
	 * The timeout millis for receive calls
	 */
	public void setReceiveTimeout(long millis)
	{
		// receiveQueue is created in this class's constructor, which runs before a subclass
		// constructor can call this method.
		receiveQueue.setTimeout(millis);
	}

	public long getReceiveTimeout()
	{
		return receiveQueue.getTimeout();
	}
	
	@Override
	public long getMessages()
	{
		return receiveQueue.getMessages();
	}

	@Override
	public int getMessagesQueued()
	{
		return receiveQueue.getMessagesQueued();
	}

	@Override
	public int getMaxMessagesQueued()
	{
		return receiveQueue.getMaxMessagesQueued();
	}

	/**
	 * Stops connecting and prevents any further re-initialization.
	 */
	protected void disable()
	{
		// Clearing connecting releases threads blocked in waitUntilConnected, so they can notice
		// the shutdown.
		connecting = false;
		disabled = true;
	}
	
	protected boolean isDisabled()
	{
		return disabled;
	}
	
	/**
	 * Try again to connect...
	 */
	@Override
	public void communicationInterrupted()
	{
		if (disabled) return;
		
		synchronized (CONNECTING_LOCK)
		{
			if (!connecting)
			{
				connecting = true;
				logger.debug("Pipe "+id+" broken.  Re-initializing.");
				ThreadUtils.run(new Runnable()
				{
					public void run()
					{
						doInitialize();
						// The flag is cleared only after doInitialize returns, so waiting
						// receivers resume on the new connection.
						connecting = false;
					}
				});
			}
		}
	}
	
	public abstract void doInitialize();

	public void broadcast(FluidObject motherObject, String type)
	{
		Fcml motherFcml = new Fcml();
		motherFcml.setFrom(getId());
		motherFcml.addChild(motherObject);
		if (type != null)
		{
			motherFcml.setType(type);
		}
		sendMessage(motherFcml);
	}
	
	public void broadcast(FluidObject motherObject, FcmlValues.Type type)
	{
		broadcast(motherObject, type != null ? type.toString() : null);
	}
	
	public void broadcast(FluidObject motherObject)
	{
		broadcast(motherObject, (String)null);
	}

	public void broadcast(FluidObject[] children)
	{
		Fcml fcml = new Fcml(getId());
		fcml.addChildren(children);
		sendMessage(fcml);
	}

	protected void dontFloodNetwork(long pollInterval, long start)
	{
		// For example, with a 5000 ms interval and a failure after 1200 ms, the thread sleeps 3800
		// ms.
		long time = System.currentTimeMillis() - start;
		if (time < pollInterval)
		{
			// To make sure we're not flooding the network with
			// really fast socket opens and closes.
			ThreadUtils.sleep(pollInterval - time);
		}
	}

	protected ClientPipe()
	{
		super();
		receiveQueue = new MessageQueue();
	}


}
