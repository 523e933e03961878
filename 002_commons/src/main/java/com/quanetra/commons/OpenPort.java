/*
 * Holds one external port lease: the port, the IP address it points to, when the lease began, an
 * expired flag set by expire, and at most one pending timer task.
 */
package com.quanetra.commons;

import java.util.TimerTask;

public class OpenPort {
    public static final long NO_EXPIRATION = 0l;
    private long leaseStart = 0;
    private String ipAddress;
    private boolean expired = false;
    private int externalPort;
    private TimerTask scheduledTask = null;    

    public int getExternalPort() {
        return externalPort;
    }

    public int getRemainingSeconds() {
        int remainingTime = 0;
        // A lease start of NO_EXPIRATION (zero) yields zero remaining seconds. Otherwise elapsed
        // time is truncated to whole seconds, so 2500 ms gives 2, and the result never drops below
        // ExternalPortOpener.PORT_LEASE_MINIMUM.
        if (leaseStart != NO_EXPIRATION) {
            int ellapsed = (int)( (System.currentTimeMillis() - leaseStart) / 1000 );
            remainingTime = Math.max(ExternalPortOpener.PORT_LEASE_SECONDS - ellapsed, ExternalPortOpener.PORT_LEASE_MINIMUM);
        }
        return remainingTime;
    }

    public void addTimerTask(TimerTask newTimerTask) {
        // Cancels the task being replaced, so only the newest one stays scheduled.
        if (scheduledTask != null) {
            scheduledTask.cancel();
        }
        scheduledTask = newTimerTask;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public void expire() {
        expired = true;
    }

    public boolean isExpired() {
        return expired;
    }

    public OpenPort(String ipAddress, int portNo, long leaseStart) {
        this.externalPort = portNo;
        this.ipAddress = ipAddress;
        this.leaseStart = leaseStart;
    }
}
