/*
 * Acts as the router-type core client: each incoming message goes to FcmlCore together with the
 * pipe and the IpAddressMonitor, and any non-null response is sent back on the pipe. Construction
 * creates CoreMonitor and CoreSecurity and registers one JVM shutdown hook. run, only while
 * isRunning holds, starts the address and core monitors and then startReceiving. The fault count
 * is mirrored in system property system.faults.
 */
package com.quanetra.core;

import com.quanetra.commons.CoreClient;
import com.quanetra.commons.CoreService;
import com.quanetra.commons.Fcml;
import com.quanetra.commons.FluidObject;
import com.quanetra.commons.Logger;
import com.quanetra.commons.LoggerFactory;
import com.quanetra.commons.Message;
import com.quanetra.commons.ObjectId;
import com.quanetra.commons.ThreadUtils;

import java.io.IOException;

import org.osgi.framework.BundleContext;

public class CoreDiagEngine extends CoreClient {
    public static final String SERVICE_NAME = "router";

    public static final String SERVICE_TYPE = CoreService.Type.ROUTER
            .toString();

    private final Logger logger = LoggerFactory.getLogger(CoreDiagEngine.class);

    private static Thread shutdownHook;

    private int faults = 0;

    private IpAddressMonitor ipAddressMonitor;

    private CoreMonitor coreMonitor;

    public String getServiceName() {
        return SERVICE_NAME;
    }

    public String getServiceType() {
        return SERVICE_TYPE;
    }

    public void handleMessage(Message msg) throws IOException {
        logger.debug("handleMessage: " + msg);

        // ipAddressMonitor is assigned in run, so a message handled before run passes null here.
        FcmlCore fcmlCore = new FcmlCore(pipe, msg, ipAddressMonitor);
        Fcml response = fcmlCore.getResponse();
        if (response != null) {
            pipe.sendMessage(response);
        }
    }

    private void sendFaultBroadcast() {
        logger.debug("sendFaultBroadcast");

        Fcml broadcastMessage = new Fcml();

        broadcastMessage.setFrom(pipe.getId());

        ObjectId statusId = new ObjectId(pipe.getId(), "_status");
        FluidObject statusObject = new FluidObject(statusId);
        // Pre-increment means the first broadcast reports "1", after the constructor published
        // "0".
        String faultsString = Integer.toString(++faults);
        System.setProperty("system.faults", faultsString);
        statusObject.putAttribute("faults", faultsString);
        broadcastMessage.addChild(statusObject);

        pipe.sendMessage(broadcastMessage);
    }

    public void run() {
        if (isRunning()) {
            logger.debug("Starting IpAddressMonitor");
            ipAddressMonitor = new IpAddressMonitor(pipe);
            runRunnable(ipAddressMonitor, "IPAddressMonitor");

            logger.debug("Starting core monitor");
            runRunnable(coreMonitor, "Core Monitor");

            logger.debug("Starting startReceiving");

            startReceiving();
        }
    }

    public CoreDiagEngine(BundleContext context) {
        System.setProperty("system.faults", Integer.toString(faults));

        coreMonitor = new CoreMonitor(context);
        logger.debug("started CoreMonitor");
        new CoreSecurity(context, pipe);
        logger.debug("started CoreSecurity");

        // The hook field is static, so the hook is registered once per JVM. A later engine adds
        // none, and the hook's anonymous Runnable keeps calling sendFaultBroadcast on the first
        // engine.
        if (shutdownHook == null) {
            logger.debug("Creating new shutdownHook");
            shutdownHook = new Thread(new Runnable() {
                public void run() {
                    sendFaultBroadcast();

                    // Holds the shutdown for 2000 ms after the broadcast is handed to the pipe.
                    ThreadUtils.sleep(2000);
                }
            });
            Runtime.getRuntime().addShutdownHook(shutdownHook);
        }
    }
}
