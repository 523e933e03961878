package com.quanetra.commons;

/**
 * Common part of the pipes: the client id and type, and the idle time.
 */
public abstract class BasePipe implements Pipe {

	/** Id of the client side of the pipe. */
	protected ClientId id;

	/** Service type of the client side of the pipe. */
	protected String type;

	// message count last seen by getIdleSeconds, and when it last changed
	private long lastMessages = -1;
	private long lastActivity = System.currentTimeMillis();

	public ClientId getId() {
		return id;
	}

	public String getType() {
		return type;
	}

	public void communicationInterrupted() {
	}

	/**
	 * Idle time, measured from the last change of getMessages() seen by this call.
	 */
	public int getIdleSeconds() {
		long messages = getMessages();
		long now = System.currentTimeMillis();

		if (messages != lastMessages) {
			lastMessages = messages;
			lastActivity = now;
		}
		return (int) ((now - lastActivity) / 1000);
	}
}
