package com.quanetra.config;

import com.quanetra.commons.ClientId;
import com.quanetra.commons.ClientPipe;
import com.quanetra.commons.Fcml;
import com.quanetra.commons.FluidObject;
import com.quanetra.commons.Message;
import com.quanetra.commons.MethodId;
import com.quanetra.commons.ThreadUtils;
import com.quanetra.core.PipeFactory;

/**
 * This class is used by the agent config to
 * communicate to another agent.
 */
public class MessageSender {

	private ClientPipe pipe;

	public ClientId getId() {
		return pipe.getId();
	}

	/**
	 * Tries to receive a <code>Message</code> with
	 * the specified tracer value. The tracer is an
	 * attribute that has name and value.
	 * @param tracerName - Name of the attribute.
	 * @param tracerValue - Value of the attribute.
	 * @param timeout - Timeout, specifying how long
	 *                  to look for the specified message.
	 */
	public Message getResponseWithTracer(String tracerName, String tracerValue, long timeout) {

		long startTime = System.currentTimeMillis();

		while(timeout > (System.currentTimeMillis() - startTime)) {
			Message recvd = getMessage();
			if(recvd != null) {
				if(tracerValue.equals(recvd.getTracerValue(tracerName))) {
					return recvd;
				}
			}
			ThreadUtils.sleep(27);
		}

		return null;
	}

	public Message getMessage() {
		return pipe.receiveMessage();
	}

	public void stop() {

		Fcml fcml = new Fcml(
			pipe.getId(), "router@" + pipe.getId().getDomain());
		fcml.addChild(new FluidObject(new MethodId(pipe.getId().getClient()+".disconnect")));

		pipe.sendMessage(fcml);

		pipe.stop();
	}

	public void doSendMessage(Message message) {
		pipe.sendMessage(message);
	}

	public MessageSender(String agentName) {
		pipe = PipeFactory.createDirectClientPipe("agent", agentName);
		/*
		 * Poll the pipe with a short receive timeout.
		 */
		pipe.setReceiveTimeout(1);
	}

	public MessageSender() {
		this(null);
	}
}
