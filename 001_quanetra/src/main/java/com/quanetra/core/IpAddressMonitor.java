/*
 * Determines the local IP address the processor should use and, unless core.net.monitor is "false"
 * or "disabled", keeps checking it every core.net.check period in run(), broadcasting this pipe's
 * network node whenever the state changes. The address comes from the core.net.address property if
 * set, otherwise from the first non-loopback interface address. getAddressToUse blocks until a
 * check has stored an address. run() and stop() coordinate through the running and stopped flags.
 */
package com.quanetra.core;

import com.quanetra.commons.ClientPipe;
import com.quanetra.commons.ClientRunnable;
import com.quanetra.commons.IOUtils;
import com.quanetra.commons.Logger;
import com.quanetra.commons.LoggerFactory;
import com.quanetra.commons.NetworkNodeMonitor;
import com.quanetra.commons.ThreadUtils;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Enumeration;

/**
 * Mechanism for obtaining the IP address that the processor should use.
 */
public class IpAddressMonitor
    implements ClientRunnable
{

    // - Members ---------------------------------------------------------------------------------

    /**
     * Logger instance.
     */
    private final Logger logger = LoggerFactory.getLogger(IpAddressMonitor.class);

    /**
     * Indicator that the cable is connected.
     */
    public static final String	CABLE_CONNECTED_INDICATOR = "RUNNING";

    /**
     * Static, so one lock is shared by every instance; it guards the interface scan in getAddress
     * and the reads in getAddressToUse.
     */
    private static final Object ADDRESS_LOCK = new Object();
    
    /**
     * Value of the IP Address property (if any).
     */
    private static final String	IP_ADDRESS_PROPERTY =
        System.getProperty("core.net.address");

    /**
     * running tells the loop in run() to continue; stopped tells stop() that the loop has exited.
     */
    private volatile boolean running = false;
    private volatile boolean stopped = true;

    /**
     * Communications pipe.
     */
    private ClientPipe pipe;

    /**
     * Current state of the address check (0 until the first check).
     */
    private int	state	= NetworkNodeMonitor.STATE_NO_CONNECTION;

    /**
     * Address to use.
     */
    private InetAddress	address	= null;

    // - Public instance methods -----------------------------------------------------------------

    public InetAddress	getAddressToUse() {
        // Waits without limit, checking once per second, until the constructor or run() stores a
        // non-null address.
        while (true) {
            synchronized (ADDRESS_LOCK) {
                if (address != null) {
                    return address;
                }
            }
            ThreadUtils.sleep(1000L);
        }
    }

    // - Private methods -------------------------------------------------------------------------

    private static InetAddress[] getAllLocalUsingNetworkInterface() throws java.net.UnknownHostException {
        ArrayList addresses = new ArrayList();
        Enumeration interfaces = null;
        try {
            interfaces = NetworkInterface.getNetworkInterfaces();
        }
        catch(SocketException e) {
            // The SocketException is turned into an UnknownHostException so that callers handle a
            // single exception type.
            throw new UnknownHostException("127.0.0.1");
        }
        
        while(interfaces.hasMoreElements()) {
            NetworkInterface networkInterface = (NetworkInterface) interfaces.nextElement();
            Enumeration inetAddresses = networkInterface.getInetAddresses();
            while(inetAddresses.hasMoreElements())
                addresses.add((InetAddress)inetAddresses.nextElement());
        }
        InetAddress[] retval = new InetAddress[addresses.size()];
        retval = (InetAddress[])addresses.toArray(retval);
        return retval;
    }
    
    /**
     * Determine the current (overall) state.
     */
    private int determineCurrentState() {
        // The overall state is currently just the address state.
        return getAddress();
    }

    /**
     * Obtain the current IP address; returns 2 when an address was found, 1 otherwise.
     */
    private int getAddress() {
        // Stays at "obtaining" unless a usable address is found.
        int state = NetworkNodeMonitor.STATE_OBTAINING_ADDRESS;

        // The property is read once when the class loads; its host name is resolved again on every
        // check.
        if (IP_ADDRESS_PROPERTY != null) {
            try {
                address = InetAddress.getByName(IP_ADDRESS_PROPERTY);
                state = NetworkNodeMonitor.STATE_ADDRESS_OBTAINED;
            }
            catch (UnknownHostException uhe) {
                logger.error("Bad ipAddress value: " +
                              IP_ADDRESS_PROPERTY + ": " + uhe.getMessage());
            }
        }
        else {
            try {
                InetAddress [] allLocalAddresses = getAllLocalUsingNetworkInterface();
                synchronized (ADDRESS_LOCK) {
                    // Cleared first so that an address that has vanished is not reported; the
                    // address == null condition makes the first non-loopback entry in enumeration
                    // order win, whether IPv4 or IPv6.
                    address = null;

                    for (int i = 0; address == null && i < allLocalAddresses.length; i++) {
                        if (!allLocalAddresses[i].isLoopbackAddress()) {
                            address = allLocalAddresses[i];
                            state = NetworkNodeMonitor.STATE_ADDRESS_OBTAINED;
                        }
                    }
                }
            }
            catch (UnknownHostException ex) {
                logger.error("Unknown host: " + ex.getMessage());
            }
        }

        return state;
    }

    // - Constructors ----------------------------------------------------------------------------

    public IpAddressMonitor(ClientPipe pipe) {
        this.pipe = pipe;

        // Check to see whether the IP address monitor is disabled.
        if ("false".equalsIgnoreCase(System.getProperty("core.net.monitor")) ||
            "disabled".equalsIgnoreCase(System.getProperty("core.net.monitor"))) {
            // All we need is a valid IP address...
            if (getAddress() != NetworkNodeMonitor.STATE_ADDRESS_OBTAINED) {
                // With monitoring disabled, this single lookup is the only chance to find an
                // address, so failure ends the JVM with status 1.
                logger.error("Unable to determine IP address.");
                System.exit(1);
            }
        }

        // Broadcasts the initial network node once at construction, whether or not monitoring is
        // enabled.
        pipe.broadcast(IOUtils.getNetworkNode(pipe.getId()));
    }

    public void run() {
        if ("false".equalsIgnoreCase(System.getProperty("core.net.monitor")) ||
            "disabled".equalsIgnoreCase(System.getProperty("core.net.monitor"))) {
            // The monitor is disabled.
            return;
        }

        // The flags are set before the loop starts, so a later stop() waits for the loop to exit.
        running = true;
        stopped = false;
        // The interval is passed directly to ThreadUtils.sleep between checks.
        long sleepInterval = Long.getLong("core.net.check");

        while (running) {
            int currentState = determineCurrentState();
            // Broadcasts only on a state change, e.g. from obtained to obtaining when the
            // interface address disappears; a switch to a different address while the state stays
            // "obtained" triggers no broadcast.
            if (currentState != state) {
                // We've changed overall state.  Log the fact that we've changed state.
                logger.info("IPAddress state changed from '" +
                            NetworkNodeMonitor.translateNetworkState(state) + "' to '" +
                            NetworkNodeMonitor.translateNetworkState(currentState) + "'.");

                state = currentState;

                pipe.broadcast(IOUtils.getNetworkNode(pipe.getId()));
            }

            ThreadUtils.sleep(sleepInterval);
        }
        // Releases the wait loop in stop().
        stopped = true;
    }

    public void stop() {
        // Returns at once if run() never started its loop, for example when monitoring is
        // disabled.
        if(running == false)
            return;
        running = false;
        // Blocks until run() finishes its current sleep and exits, which can take up to one check
        // interval.
        while(stopped == false)
            ThreadUtils.sleep(100L);
    }
}
