/*
 * Watches the process from its own thread. It creates a heartbeat file in core.conf.tmpdir
 * (default /tmp), then wakes every 2 seconds, and once a minute it refreshes the file's
 * modification time while the OSGi system bundle is active and logs the JVM heap size. stop clears
 * running and polls until run sets stopped, so the two flags hand over the shutdown.
 */
package com.quanetra.core;

import com.quanetra.commons.ClientRunnable;
import com.quanetra.commons.Logger;
import com.quanetra.commons.LoggerFactory;
import com.quanetra.commons.ThreadUtils;

import java.io.File;
import java.io.IOException;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

public class CoreMonitor implements ClientRunnable {
    private final Logger logger = LoggerFactory.getLogger(CoreMonitor.class);

    private final int ONE_MINUTE = 60 * 1000;
    private BundleContext bundleContext;
    private volatile boolean running;
    private volatile boolean stopped;
    private int memoryCheckCnt;
    private int memoryCheckMax;

    /**
     * Converts bytes to kB with truncation, e.g. 536870912 bytes gives 524288.
     */
    public static int getJvmFreeKb() {
        long freeMem = Runtime.getRuntime().freeMemory();
        return (int) (freeMem / 1024);
    }

    public static int getJvmMaxKb() {
        long maxMem = Runtime.getRuntime().maxMemory();
        return (int) (maxMem / 1024);
    }

    public static int getJvmTotalKb() {
        long totalMem = Runtime.getRuntime().totalMemory();
        return (int) (totalMem / 1024);
    }

    public void run() {
        running = true;
        stopped = false;

        String tmpDir = System.getProperty("core.conf.tmpdir");
        if (tmpDir == null) {
            tmpDir = "/tmp";
        }
        System.out.println("TRACE: touch " + tmpDir + "/4hm_core_heartbeat");
        File heartbeatFile = new File(tmpDir + "/4hm_core_heartbeat");
        try {
            heartbeatFile.createNewFile();
            logger.debug(tmpDir + "/4hm_core_heartbeat touched.");
        } catch (IOException e1) {
            logger.error("Unable to create heartbeat file: " + e1.getMessage());
        }

        memoryCheckCnt = 0;
        memoryCheckMax = 30;
        try {
            String freqString = System.getProperty("core.memory.monitor.frequency");
            // When the property is missing, parseInt(null) also throws NumberFormatException, so
            // the default of 30 minutes applies.
            memoryCheckMax = Integer.parseInt(freqString);
        }
        catch (NumberFormatException nfex) {
            logger.error("Non-number property value for: core.memory.monitor.frequency");
            // use default initialized above
            memoryCheckMax = 30;
        }
        
        // total is the baseline for the first minute's comparison.
        int max = CoreMonitor.getJvmMaxKb();
        int total = CoreMonitor.getJvmTotalKb();
        logger.info("Monitoring JVM memory now, allowed to use up to "
                + max + " kB of memory.");
        logger.debug("Will report current memory usage every "
                + memoryCheckMax + " minutes.");
        
        int elapsed = 0;
        int interval = 2000;
        Bundle bundle = null;

        // elapsed counts sleeps, not wall time, so a check happens after 30 sleeps of 2000 ms plus
        // any sleep overrun. The continue skips the sleep right after a check.
        while (running) {
            if (elapsed >= ONE_MINUTE) {
                // Bundle id 0 is the framework's system bundle; while it is not active, the
                // heartbeat file is left to age.
                bundle = bundleContext.getBundle(0);
                if ((bundle != null)
                        && (bundle.getState() == Bundle.ACTIVE)) {
                    heartbeatFile.setLastModified(System.currentTimeMillis());
                } else {
                    logger.error("Core Monitor found inactive framework bundle.");
                }

                int current = CoreMonitor.getJvmTotalKb();
                memoryCheckCnt++;
                // A drop since the last minute is logged at info every time, e.g. 120000 then
                // 98000 kB. Otherwise a debug report comes only every memoryCheckMax checks, and a
                // value of 0 or less reports each minute.
                if (current < total) {
                    logger.info("Memory report: JVM using "
                            + current + " total kB after a recent garbage collection.");
                    if (memoryCheckCnt >= memoryCheckMax) {
                        memoryCheckCnt = 0;
                    }
                } else if (memoryCheckCnt >= memoryCheckMax) {
                    logger.debug("Memory report: JVM using "
                            + current + " total kB.");
                    memoryCheckCnt = 0;
                }                

                // Each comparison is against the previous minute, not against startup.
                total = current;
                elapsed = 0;
                continue;
            }

            ThreadUtils.sleep(interval);
            elapsed += interval;
        }

        stopped = true;
    }

    /**
     * Returns at once if run never set running. Otherwise it blocks the caller until the loop
     * ends, which takes about one 2-second sleep or one minute check.
     */
    public void stop() {
        if (!running) {
            return;
        }
        running = false;
        while (!stopped) {
            ThreadUtils.sleep(1000);
        }
    }

    public CoreMonitor(BundleContext bundleContext) {
        this.bundleContext = bundleContext;
    }
}
