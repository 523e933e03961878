package com.quanetra.core;

import com.quanetra.commons.ClientHttpPipe;
import com.quanetra.commons.ClientId;
import com.quanetra.commons.InitMessage;
import com.quanetra.commons.Message;
import com.quanetra.commons.XmlNode;

import java.io.IOException;
import java.net.URLConnection;

/**
 * This pipe connects a core client to the core over HTTP.
 *
 */
public class CoreClientHttpPipe extends ClientHttpPipe
{
	/** the id that this pipe defines for the core client */
	private String demandedId;

	public void stop()
	{
		super.stop();

	}

	/**
	 * Posts the message to the core.
	 */
	public void sendMessage(Message msg)
	{
		super.sendMessage(msg);
	}

	/**
	 * Remove a message from the pipe without waiting.
	 */
	public Message receiveMessage()
	{
		return (Message) receiveQueue.dequeueMessageInstant();
	}

	/**
	 * Initialize the client.
	 *
	 * Repeats the init request until the server returns an id for this pipe.
	 *
	 */
	public void doInitialize()
	{
		boolean initialized = false;

		do
		{
		long ts = System.currentTimeMillis();

		try {
			// The InitMessage is a message which contains an id that the client would like associated with the message pipe.
			// In this way, the client can request a specific id such as "zwave@core".
			// In this case, the server might reply with an id of "zwave@core#450".
			InitMessage initMessage = new InitMessage(type, demandedId);

			URLConnection urlConnection = sendMessage(initUrl, initMessage);

			InitMessage initResponse = new InitMessage(readMessage(urlConnection));

			ClientId id = initResponse.getId();

			setId(id);

			initialized = id != null;

			// a reply without an id is paced like a failed request
			if (!initialized)
				dontFloodNetwork(5000L,ts);
			}
		// wait before the next init attempt
		catch (IOException e) {
			dontFloodNetwork(5000L,ts);
			} 
		} while (!initialized);

		setDoneConnecting();
		
	}

	/**
	 * A client pipe to be connected to a core client.
	 *
	 * The client pipe does an http 'post' to the pipe class servlet.
	 *
	 * @param initUrl identifies servlet to send initialization data to (the pipe class servlet path)
	 * @param type the client's service type
	 * @param id	the client's service id (can be null)
	 */
	public CoreClientHttpPipe(String initUrl, String type, String id)
	{
		super(initUrl, type);

		demandedId = id;

		doInitialize();

	}


}
