package com.quanetra.commons;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The parent class of all client objects that can communicate with
 * the portal through a <tt>ClientPipe</tt>.  Subclasses must implement the
 * handleMessage() method, and may implement the update() method
 * to get server messages and perform periodic tasks, respectively.
 */
public abstract class CoreClient implements CoreService, Runnable
{
	private final Logger logger = LoggerFactory.getLogger(CoreClient.class);

	protected ClientPipe pipe;
	private ArrayList runnables;

	private volatile boolean running = false;
	/** True while no receive loop runs or is owed: startClient clears it, the loop sets it on leaving. */
	private volatile boolean stopped = true;

	protected ClientPipe getClientPipe()
	{
		return pipe;
	}
	
	/**
	 * Returns the name of this client.  By default, this is just the string
	 * representation of the ClientId.
	 * 
	 * @return String name of this client.
	 */
	public String getLogName()
	{
		if (pipe != null)
		{
			return pipe.getId().toString();
		}
		return getServiceName();
	}

	/**
	 * Null means there are no extra clients.
	 */
	public List getBonusClients()
	{
		return null;
	}
	
	/**
	 * Handles incoming messages from the portal.  Must be
	 * implemented by subclasses.
	 * 
	 * @param msg The incoming server message.
	 */
	public abstract void handleMessage(Message msg) throws IOException;

	/**
	 * Overridable update method.
	 */
	public void update() {}
	
	/**
	 * Continually processes incoming messages from the portal.
	 */
	protected void startReceiving()
	{
		logger.debug("The "+getLogName()+" client is now ready to receive fcml messages");
		// A loop started by startClient finds running set already, or cleared by a stopClient that
		// came first; only a direct call starts it here.
		if (stopped)
			running = true;
		stopped = false;
		try
		{
			while (running)
			{
				// A null result means nothing arrived, and update() runs instead. Periodic work
				// therefore follows the pipe's receive timeout.
				Message msg = pipe.receiveMessage();
				if (!running)
				{
					// We've been stopped.  Just leave immediately.
					break;
				}
				if (msg != null)
				{
					try
					{
						handleMessage(msg);
					}
					catch (IOException ioe)
					{
						// Only IOException is caught here. Any other exception ends the loop; stopped
						// is still set on the way out.
						logger.error("Bad xml received: "+msg);
					}
				}
				else
				{
					update();
				}
			}
			logger.debug("The "+getLogName()+" client is no longer receiving fcml messages");
		}
		finally
		{
			stopped = true;
		}
	}

	/**
	 * Waits for the receive method to finish up.
	 */
	protected void stopReceiving()
	{
		logger.debug("Stopping the receive mechanism for the "+getLogName()+" client");
		running = false;
		// This blocks until startReceiving exits and sets stopped.
		while (!stopped)
		{
			ThreadUtils.sleep(100);
		}
	}

	//------------------------ CoreService Implementation ------------------------

	/**
	 * Connects this client to the portal such that it can send/receive messages.
	 * Construct and pass the <tt>ClientPipe</tt> to give the appropriate connection
	 * information to support a specific client implementation.
	 */
	public boolean connect(ClientPipe pipe)
	{
		// If already connected, the new pipe is ignored and the result is true. It is false only
		// when a null pipe is given.
		if (!isConnected())
		{
			logger.info("Connecting client to core: "+getLogName());
			this.pipe = pipe;
			return (pipe != null);
		}
		return true;
	}

	/**
	 * Disconnects the pipe from the portal if it is running.
	 */
	public void disconnect()
	{
		if (isConnected())
		{
			logger.info("Disconnecting client from core: "+getLogName());
			pipe.stop();
		}
	}

	/**
	 * Determines if the client is currently connected to the core.
	 * Returns true if the client's <tt>ClientPipe</tt> is running.
	 * 
	 * @return boolean telling if the client is currently running.
	 */
	public boolean isConnected()
	{
		return ((pipe != null) && (pipe.isRunning()));
	}

	/** Returns whether or not this client is receiving. */
	public boolean isRunning()
	{
		return running;
	}

	protected void runRunnable(ClientRunnable r, String name)
	{
		if (runnables == null) runnables = new ArrayList();
		runnables.add(r);
		ThreadUtils.run(r, name);
	}

	/**
	 * Runs this client on a new thread.
	 * 
	 */
	public void startClient()
	{
		synchronized (this)
		{
			// running is set before the thread starts, so a second call cannot start another
			// receive loop.
			if (!isRunning() && isConnected())
			{
				logger.info("Starting client " + getLogName());
				running = true;
				stopped = false;
				ThreadUtils.run(new Runnable()
				{
					public void run()
					{
						// A run() that finds the client stopped already returns without the loop.
						try
						{
							CoreClient.this.run();
						}
						finally
						{
							if (!running)
								stopped = true;
						}
					}
				}, getClass().getName());
			}
			else if (!isRunning())
			{
				logger.warn("Unable to start unconnected client "+getLogName());
			}
		}
	}

	/**
	 * Stops the client, its sub threads and the receive loop.
	 */
	public void stopClient()
	{
		synchronized (this)
		{
			if (isRunning())
			{
				if (isConnected())
				{
					// The pipe is stopped first so receiving ends. Then the sub-threads are
					// stopped, and then this waits for the loop to exit.
					disconnect();
				}
				if (runnables != null && runnables.size() > 0)
				{
					Iterator i = runnables.iterator();
					ClientRunnable r;
					while (i.hasNext())
					{
						logger.debug("Stopping sub thread of client "+getLogName());
						r = (ClientRunnable)i.next();
						r.stop();
					}
					// The list is dropped, so a later runRunnable starts a new one.
					runnables = null;
				}
				stopReceiving();

				logger.info("Core client " + getLogName() + " stopped.");
			}
		}
	}
}
