package com.quanetra.commons;

import java.util.Iterator;
import java.util.List;

/**
 * Monitor the state of the network
 *
 */
public class NetworkNodeMonitor extends NodeMonitor {
    // The path fragment of the network node
    private static final String NETWORK_NODE = "_network";

    // A network interface attribute
    private static final String INTERFACE = "interface";

    // A network interface attribute
    private static final String ADDRESS = "ip_address";

    // The loopback address
    private static final String LOOPBACK_ADDRESS = "127.0.0.1";

    // A network interface attribute
    private static final String MAC = "hardware_address";

    // A network interface attribute
    private static final String NAME = "name";

    // The running attribute
    private static final String RUNNING = "running";

    /**
     * Network is down
     */
    public static final int STATE_NO_CONNECTION = 0;

    /**
     * Network is trying to get an address
     */
    public static final int STATE_OBTAINING_ADDRESS = 1;

    /**
     * Network is up with address(es)
     */
    public static final int STATE_ADDRESS_OBTAINED = 2;

    // The MAC address of the default gateway interface
    private String mac;

    // The IP address of the default gateway interface
    private String ipAddress;

    // The network mask
    private String networkMask;

    // The network state
    private int state;

    public String getMacAddress() {
        return mac;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public String getNetworkMask() {
        return networkMask;
    }

    /**
     * Any value other than the three STATE_ constants reads "unknown".
     */
    public static String translateNetworkState(int state) {
        if (state == STATE_NO_CONNECTION)
            return "no connection";
        else if (state == STATE_OBTAINING_ADDRESS)
            return "obtaining address";
        else if (state == STATE_ADDRESS_OBTAINED)
            return "address obtained";
        else
            return "unknown";
    }

    @Override
    protected void processTargetNode(FluidObject node) {
        // Every child named "interface" is examined. Each one that passes the checks overwrites
        // the stored values and notifies listeners again.
        List nodes = node.getChildren();

        // For each of the nodes children see if it is a network interface
        for (Iterator itr = nodes.iterator(); itr.hasNext(); ) {
            FluidObject child = (FluidObject) itr.next();

            // Process the interface tag
            if (INTERFACE.equals(child.getName()))
                processInterface(child);
        }
    }

    /**
     * Handle an interface tag
     *
     * @param node
     */
    private void processInterface(FluidObject node) {
        // Get the IP address first, ignore interfaces without one
        String ip = node.getAttributeValue(ADDRESS);
        // Interfaces without an ip_address are skipped before the gateway lookup.
        if (ip == null)
            return;

        // Only the default gateway interface is of interest
        String name = node.getAttributeValue(NAME);
        String defaultGatewayInterface = IOUtils.getDefaultGatewayInterface();
        // Only the default gateway interface is recorded. With no default gateway, nothing changes
        // and listeners are not notified.
        if (defaultGatewayInterface == null || !defaultGatewayInterface.equals(name))
            return;

        // Store the interface information
        ipAddress = ip;
        // mac and mask stay null when their attributes are absent. The state is
        // STATE_ADDRESS_OBTAINED only for running exactly "true". Anything else, including
        // absence, gives STATE_NO_CONNECTION, and STATE_OBTAINING_ADDRESS is never set here.
        mac = node.getAttributeValue(MAC);
        networkMask = node.getAttributeValue("network_mask");

        // Get the state
        if ("true".equals(node.getAttributeValue(RUNNING)))
            state = STATE_ADDRESS_OBTAINED;
        else
            state = STATE_NO_CONNECTION;

        // Notify everybody of the state change
        updateAllListeners();
    }

    /**
     * Send the current state and address information to the listener
     *
     * @param listener
     */
    protected void updateListener(NodeMonitor.ListenerBase listener) {
        ((NetworkNodeListener) listener).ipStatusChanged(state, ipAddress);
    }

    /**
     * Create a NetworkNode so we can monitor it's changes
     */
    public NetworkNodeMonitor() {
        // Listeners must implement NetworkNodeListener, since updateListener casts to it.
        super(NETWORK_NODE);
    }

    // The listener interface
    public interface NetworkNodeListener extends ListenerBase {
        /**
         * Notify of a change in State. This includes a change from no IP to actually having an IP.
         *
         * @param state The new state according to the STATE_XXX
         * @param newIp The new IP address
         */
        public void ipStatusChanged(int state, String newIp);
    }
}
