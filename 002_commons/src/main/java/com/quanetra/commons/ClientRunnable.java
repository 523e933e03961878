/*
 * A Runnable that can also be stopped from another thread.
 */
package com.quanetra.commons;

public interface ClientRunnable extends Runnable
{
	public void stop();
}
