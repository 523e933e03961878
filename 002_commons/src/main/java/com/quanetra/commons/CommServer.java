/*
 * A server whose only declared operation is stop.
 */
package com.quanetra.commons;

public interface CommServer
{
	public void stop();
}
