/*
 * Lease timing read from system property core.ipc.lease (default 3600 s, giving fudge 720 and
 * minimum 360), plus an abstract hook for direct port access.
 */
package com.quanetra.commons;

public abstract class ExternalPortOpener {
	public static final int PORT_LEASE_SECONDS = Integer.getInteger("core.ipc.lease", 3600).intValue();
	public static final int PORT_LEASE_FUDGE = PORT_LEASE_SECONDS / 5;
	public static final int PORT_LEASE_MINIMUM = PORT_LEASE_FUDGE / 2;

	public abstract OpenPort getDirectAccess(String address, int port, boolean udplite);
}
