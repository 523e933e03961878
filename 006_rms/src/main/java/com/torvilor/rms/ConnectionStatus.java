/*
 * Holds one process-wide connected flag in a lazily created single instance, read and written only
 * through the static methods; it starts false.
 */
package com.torvilor.rms;

public class ConnectionStatus {
	private static ConnectionStatus ref = null;
	
	private boolean isConnected = false;

	private static ConnectionStatus getSingleton() {
		if (ref == null) {
			ref = new ConnectionStatus();
		}
		return ref;
	}

    public static boolean isConnected() {
    	return getSingleton().isConnected;
    }
	
    public static void setConnected(boolean status) {
    	getSingleton().isConnected = status;
    }
}
