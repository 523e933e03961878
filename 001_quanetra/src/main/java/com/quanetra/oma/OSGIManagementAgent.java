package com.quanetra.oma;

import com.quanetra.commons.ClientId;
import com.quanetra.commons.ClientPipe;
import com.quanetra.commons.CoreClient;
import com.quanetra.commons.CoreService;
import com.quanetra.commons.Fcml;
import com.quanetra.commons.FluidObject;
import com.quanetra.commons.Logger;
import com.quanetra.commons.LoggerFactory;
import com.quanetra.commons.Message;
import com.quanetra.commons.MethodId;
import com.quanetra.commons.ObjectId;
import com.quanetra.commons.ThreadUtils;
import com.torvilor.portal.security.PolicyDetail;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.BundleException;
import org.osgi.framework.BundleListener;
import org.osgi.framework.ServiceReference;
import org.osgi.service.startlevel.StartLevel;

/** 
 * This client is the implementation of an OSGI agent on the local
 * device.  It is responsible for updating the data models with the
 * application-level data from OSGi bundles.
 */
public class OSGIManagementAgent extends CoreClient implements BundleListener, BundleDB
{
    private static final Logger logger = LoggerFactory.getLogger(OSGIManagementAgent.class); 

    /** Portal name of this client */
    public static final String SERVICE_NAME = "oma";

    /** Portal type this client */
    public static final String SERVICE_TYPE = CoreService.Type.AGENT.toString();

    /** How long to wait before we stop waiting for the portal */
    private int WAIT_FOR_PORTAL_TIMEOUT = 40 * 1000;
    
    // methods for bundle authentication
    private static final String METHOD_GETPOLICY   = "getPolicy";
    
    // attributes
    private static final String ATTRIBUTE_APPID    = "appId";
    
    private static final String AUTHENTICATOR = "security@portal";

    private Object BUNDLE_DB_LOCK = new Object();

    /** Collection containing all the bundles in the device.  This
     * database is indexed by the ID associated with the FluidXML
     * model.
     */
    private HashMap bundlesByObjId;
    
    /** Collection containing all the bundles in the device.  This
     * database is indexed by the symbolic name associated with the 
     * bundle.
     */
    private HashMap bundlesByName;

    /** Bundle context reference to perform actions on bundles */
    private BundleContext bundleContext;

    /** The startlevel service */
    private StartLevel startLevel;

    private static ClientPipe agentPipe = null;
    
    /**
     * @see CoreService#getServiceName
     */
    public String getServiceName()
    {
        return SERVICE_NAME;
    }
    
    /**
     * @see CoreService#getServiceType
     */
    public String getServiceType()
    {
        return SERVICE_TYPE;
    }

    public FluidBundle lookupBundleById(String objectId)
    {
        if(objectId != null)
        {
            return (FluidBundle) bundlesByObjId.get(objectId);
        }
        return null;
    }

    public FluidBundle lookupBundleByName(String name)
    {
        if(name != null)
        {
            return (FluidBundle) bundlesByName.get(name);
        }
        return null;
    }

    /**
     * Used to access the local representation of bundle data.
     *
     * @return a collection of fluid bundles
     */
    public final Collection getBundles()
    {
        return new ArrayList(bundlesByObjId.values());
    }

	public static boolean getPolicy(Bundle bundle)
	{
		boolean retVal = false;
		if(agentPipe == null)
		{
			logger.info("pipe is null, cannot get policy");
			System.out.println("pipe is null, cannot get policy");
            return retVal;
		}
		
        String bundleAuth = System.getProperty("bundle.authentication");
        if (!"true".equals(bundleAuth))
        {
            System.out.println("*** getPolicy: bundle.authentication=false");
            return retVal;
        }

		FluidObject query = new FluidObject(new MethodId(METHOD_GETPOLICY));

		String version = bundle.getVersion().toString();
		String appId   = bundle.getSymbolicName();
		
        query.putAttribute("version", version);
        query.putAttribute(ATTRIBUTE_APPID, appId);
		
		Fcml policyFcml = new Fcml(agentPipe.getId(), AUTHENTICATOR);
		policyFcml.addChild(query);
		
		agentPipe.sendMessage(policyFcml);
		retVal = true;
        logger.info("Getting policy for " + appId + "; version=" + version);
        System.out.println("Getting policy for " + appId + "; version=" + version);
		return retVal;
	}

	public static void logoutBundle(Bundle bundle, boolean uninstall)
	{
        String bundleAuth = System.getProperty("bundle.authentication");
        if (!"true".equals(bundleAuth))
        {
            System.out.println("*** logoutBundle: bundle.authentication=false");
            return;
        }
        
        if(agentPipe == null)
        {
            logger.error("pipe is null, cannot logout bundle");
            System.out.println("pipe is null, cannot logout bundle");
            return;
        }

        FluidObject logout = new FluidObject(new MethodId("logout"));
        String bundleId    = Long.toString(bundle.getBundleId());

        logout.putAttribute("bundle", bundleId);
        if(uninstall)
        {
            //add the uninstall attribute
            logout.putAttribute("uninstall", "true");
            String appId  = bundle.getSymbolicName();
            String version = bundle.getVersion().toString();

            // remove from policy
            try
            {
                PolicyDetail  policy = PolicyDetail.getInstance();
                policy.removeAppRoleFromPolicy(appId, version);
                policy.savePolicyToFile(FcmlOSGIManagement.POLICY_FILENAME);
            }
            catch(Exception e)
            {
                System.err.println("logout failed: " + e.getMessage());
            }
        }

        Fcml logoutFcml = new Fcml(agentPipe.getId(), new ClientId(agentPipe.getId().getDomain(), "router").toString());
        logoutFcml.addChild(logout);    
        agentPipe.sendMessage(logoutFcml);
        logger.info("logging out bundle " + bundleId);
        System.out.println("logging out bundle " + bundleId);
	}
    /**
     * This method listens to changes to the characteristics of OSGi
     * bundles.  For example, state changes such as when a bundle is
     * in the process of starting, a bundle has finished starting, 
     * etc. are cause for decisions to be made and datamodels revised.
     *
     * @param event     the event to process
     */
    public void bundleChanged(BundleEvent event)
    {
        Bundle bundle = event.getBundle();
        logger.info("Bundle event for " + bundle.getSymbolicName() + " (" +
            bundle.getBundleId() + "), state now marked as: " +
            FluidBundle.translateBundleStateToString(bundle.getState()));

        /* any event is cause to inspect the parameters of this bundle and 
         * reflect that update in FhM's database.
         */
        synchronized(BUNDLE_DB_LOCK)
        {
			String lookupId = "bundle" + bundle.getBundleId();
            FluidBundle fluidBundle = (FluidBundle)
                bundlesByObjId.get(lookupId);

            /*
             * Announce the deletion and remove the bundle from the database
             * once it has been uninstalled.
             */
            if(bundle.getState() == Bundle.UNINSTALLED)
            {
                if (fluidBundle != null)
                {
                    fluidBundle.update();
                    fluidBundle.getId().setMethod("is_deleted");
                    pipe.broadcast(fluidBundle);

                    bundlesByObjId.remove(fluidBundle.getId().getObject());
                    bundlesByName.remove(fluidBundle.getSymbolicName());
                }
                return;
            }

            /*
             * Either this is a new bundle, or we're updating an existing one
             */
            if(fluidBundle == null)
            {
                fluidBundle = new FluidBundle(new MethodId(
                    new ObjectId(pipe.getId(), lookupId),
                    "is_all"), bundle, startLevel);
            }
            else
            {
                fluidBundle.update();
            }
            
            /*
             * Register a bundle not yet in the database.  If another bundle
             * already has the same symbolic name, both are uninstalled.
             */
            if (fluidBundle != null && bundlesByObjId.get(lookupId) == null)
            {
                if (bundlesByName.get(fluidBundle.getSymbolicName()) == null)
                {
                    bundlesByObjId.put(lookupId, fluidBundle);
                    bundlesByName.put(fluidBundle.getSymbolicName(), fluidBundle);
                }
                else
                {
                    logger.error("Multiple bundles found with the name: " + fluidBundle.getSymbolicName());
                    logger.error("Uninstalling them both now.  Situation will correct itself upon reboot.");

                    FluidBundle existing = (FluidBundle) bundlesByName.get(fluidBundle.getSymbolicName());
                    Bundle duplicate = existing.getBundle();
                    try
                    {
                        duplicate.stop();
                        duplicate.uninstall();
                        OSGIManagementAgent.logoutBundle(duplicate, true);
                        bundle.stop();
                        bundle.uninstall();
						OSGIManagementAgent.logoutBundle(bundle, true);
                    }
                    catch (BundleException e)
                    {
                        logger.error("Failed to uninstall duplicate bundles with message: " + e.getMessage());
                    }

                    fluidBundle = null;
                }
            }

            // Broadcast the bundle the first time it becomes active.
            if (fluidBundle != null &&
                (fluidBundle.getState().equals(FluidBundle.STATE_ACTIVE)) &&
                !fluidBundle.wasAnnouncedOverFcml())
            {
                pipe.broadcast(fluidBundle.clone("is_new"));
                fluidBundle.setAnnouncedOverFcml(true);
            }
        }
    }

    /** 
     * This method is a message processor that runs in the communication thread.
     * It simply hands off the processing of the message the FcmlOSGIManagement
     * class, which assists with processing client data into the appropriate
     * model affect logic.
     *
     * When the method ends, the next message is waited for.
     *
     * @param message    the message to process
     */
    public void handleMessage(Message message) throws IOException
    {
        // hand off processing to this class
        FcmlOSGIManagement executor = new FcmlOSGIManagement(pipe.getId(), this, message, bundleContext);

        // send any response back on the pipe/
        Fcml response = executor.getResponse();
        if (response != null)
        {
            pipe.sendMessage(response);
        }
    }

    /**
     * Part of the runnable interface, this main active method of
     * this bundle management agent attaches its bundle listener, 
     * records the current bundles, then starts receiving messages.
     */
    public void run()
    {
        // add ourselves as the listener for bundle events
        bundleContext.addBundleListener(this);

        // used by the static policy and logout helpers
        agentPipe = pipe;
        
        // capture current bundle state
        Bundle[] bundles = bundleContext.getBundles();
        FluidBundle fluidBundle;
        
        for (int i = 0; i < bundles.length; i++)
        {
            Bundle bundle = bundles[i];
            fluidBundle = new FluidBundle(new MethodId(
                    new ObjectId(pipe.getId(), "bundle" + bundle.getBundleId()),
                    "is_all"), bundle, startLevel);
            logger.info("Bundle '" + fluidBundle.getSymbolicName() + "' found in state: " + fluidBundle.getState());
			String lookupId = "bundle" + bundle.getBundleId();
            
            synchronized(BUNDLE_DB_LOCK)
            {
                if(lookupBundleById(lookupId) == null)
                {
                    if (bundlesByName.get(fluidBundle.getSymbolicName()) == null)
                    {
                        bundlesByObjId.put(lookupId, fluidBundle);
                        bundlesByName.put(fluidBundle.getSymbolicName(), fluidBundle);
                    }
                    else
                    {
                        logger.error("Multiple bundles found with the name: " + fluidBundle.getSymbolicName());
                        logger.error("Uninstalling them both now.  Portal should push correct version.");

                        FluidBundle existing = (FluidBundle) bundlesByName.get(fluidBundle.getSymbolicName());
                        Bundle duplicate = existing.getBundle();
                        try
                        {
                            duplicate.stop();
                            duplicate.uninstall();
                            OSGIManagementAgent.logoutBundle(duplicate, true);
                            bundle.stop();
                            bundle.uninstall();
							OSGIManagementAgent.logoutBundle(bundle, true);
                        }
                        catch (BundleException e)
                        {
                            logger.error("Failed to uninstall duplicate bundles with message: " + e.getMessage(), e);
                        }
                    }
                }
            }
        }

        // if we don't hear from the portal in some amount of time, we should start the
        // bundles regardless
        ThreadUtils.run(new Runnable()
        {
            public void run()
            {
                ThreadUtils.sleep(WAIT_FOR_PORTAL_TIMEOUT);

                // only if the service plugins have not been started yet
                if (startLevel.getStartLevel() > 0 && 
                    startLevel.getStartLevel() < OmaUtil.getServiceBundleStartlevel())
                {
                    logger.warn("Starting bundles after not hearing from server");
                    OmaUtil.startServicePlugins(startLevel, OSGIManagementAgent.this);
                }
            }
        }, "IPC Dequeuer");

        // kick off the receiving loop
        startReceiving();
    }
    
    /**
     * Constructor
     */
    public OSGIManagementAgent(BundleContext ctx)
    {
        // setup services
        bundleContext = ctx;

        // setup database of local bundles
        bundlesByObjId = new HashMap();
        bundlesByName = new HashMap();

        ServiceReference startLevelRef = ctx.getServiceReference(StartLevel.class.getName());
        if(startLevelRef != null)
        {
            startLevel = (StartLevel) ctx.getService(startLevelRef);
        }
    }


}
