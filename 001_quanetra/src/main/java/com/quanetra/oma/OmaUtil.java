package com.quanetra.oma;

import com.quanetra.commons.Logger;
import com.quanetra.commons.LoggerFactory;

import java.util.Collection;
import java.util.Iterator;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleException;
import org.osgi.service.startlevel.StartLevel;

/**
 *  This utility class provides static methods to perform programmatic
 *  or complex tasks with OSGi bundles and the startlevel service.
 */
public class OmaUtil
{
    private static final Logger logger = LoggerFactory.getLogger(OmaUtil.class);
    /**
     * The prefix of the names of QuaneTra plugin bundles
     */
    public static final String QUANETRA_BUNDLE_NAME_PREFIX = "4hm_";

    /**
     * This method gets the startlevel that service lifespan
     * plugins are initialized at.
     *
     * @return the initialization startlevel
     */
    public static int getServiceBundleStartlevel()
    {
        return Integer.parseInt(
            System.getProperty(
                "core.oma.plugin.startlevel"));
    }

    /**
     * This method starts all QuaneTra plugins that are installed or
     * resolved at the service startlevel, then raises the framework
     * startlevel to the service startlevel if it is lower.
     *
     * @param startLevel    the startlevel service instance used to perform startlevel actions
     * @param bundleDb      the database of local bundles
     */
    public static void startServicePlugins(StartLevel startLevel, BundleDB bundleDb)
    {
        // for each bundle, find plugins and start them if neccessary
        int serviceStartlevel = OmaUtil.getServiceBundleStartlevel();
        Collection bundles = bundleDb.getBundles();
        for(Iterator itr = bundles.iterator(); itr.hasNext(); )
        {
            FluidBundle fb = (FluidBundle) itr.next();
            Bundle bundle = fb.getBundle();

            // Only care if the bundle belongs to QuaneTra.  
            String symbolicName = bundle.getSymbolicName();
            if(symbolicName == null || !symbolicName.startsWith(OmaUtil.QUANETRA_BUNDLE_NAME_PREFIX))
                continue;

            // Only concerned with bundles ready to be started
            if((bundle.getState() == Bundle.INSTALLED ||
                bundle.getState() == Bundle.RESOLVED) &&
                startLevel.getBundleStartLevel(bundle) == serviceStartlevel)
            {
                try
                {
                    bundle.start();
                }
                catch (BundleException e)
                {
                    logger.error(
                        "Failed to force bundle " +
                        bundle.getSymbolicName() +
                        " to start: " +
                        e.getMessage());
                }
            }
        }

        // Ensure we are at the corrrect runtime level or started plugins won't stay that way
        if(startLevel.getStartLevel() < serviceStartlevel)
        {
            startLevel.setStartLevel(serviceStartlevel);
        }
    }

    public static void stopServicePlugins(StartLevel startLevel)
    {
        int serviceStartlevel = OmaUtil.getServiceBundleStartlevel();

        // stop all service bundles by lowering the startlevel
        if(startLevel.getStartLevel() >= serviceStartlevel)
        {
            startLevel.setStartLevel(serviceStartlevel - 1);
        }
    }
}
