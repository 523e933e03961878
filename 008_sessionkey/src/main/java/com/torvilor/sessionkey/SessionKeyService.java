package com.torvilor.sessionkey;

import com.quanetra.commons.ClientPipe;
import com.quanetra.commons.CoreService;
import com.quanetra.commons.Fcml;
import com.quanetra.commons.Logger;
import com.quanetra.commons.LoggerFactory;
import com.quanetra.commons.Message;
import com.quanetra.commons.PluginCoreClient;

import java.io.IOException;

/**
 * Agent service that processes session key FCML messages and sends the responses.
 *
 */

public class SessionKeyService extends PluginCoreClient {
	private final Logger logger = LoggerFactory.getLogger(SessionKeyService.class);

	/**
	 * String base name of our service.
	 */
	public static final String SERVICE_NAME = "sessionkey";

	/**
	 * String base type of our service.
	 */
	public static final String SERVICE_TYPE = CoreService.Type.AGENT.toString();

	public String getServiceName() {
		return SERVICE_NAME;
	}

	public String getServiceType() {
		return SERVICE_TYPE;
	}

	public void handleMessage(Message m) throws IOException {

		ClientPipe pipe = getClientPipe();
		// A new executor is built per message; only the static key outlives it.
		FcmlSessionKey fcml = new FcmlSessionKey(m, pipe);
		Fcml o = fcml.getResponse();

		// The direct reply and the broadcast are sent separately, each only when present.
		if (o != null) {
			pipe.sendMessage(o);
		}
		o = fcml.getBroadcastResponse();
		if (o != null)
			pipe.sendMessage(o);
	}

	public void run() {
		// Receiving starts only if the client is already running.
		if (isRunning())
			startReceiving();
	}
}
