package com.quanetra.oma;

import com.quanetra.commons.ClientId;
import com.quanetra.commons.FcmlExecutor;
import com.quanetra.commons.FluidObject;
import com.quanetra.commons.Logger;
import com.quanetra.commons.LoggerFactory;
import com.quanetra.commons.Message;
import com.quanetra.commons.ThreadUtils;
import com.torvilor.portal.security.Authorizer;
import com.torvilor.portal.security.PolicyDetail;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.Collection;
import java.util.Iterator;

import javax.xml.parsers.DocumentBuilderFactory;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.ServiceReference;
import org.osgi.service.startlevel.StartLevel;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * This class processes incoming FCML requests when they specify OSGI
 * management objects: bundles.
 */
public class FcmlOSGIManagement extends FcmlExecutor
{
    private static final Logger logger = LoggerFactory.getLogger(FcmlOSGIManagement.class); 

    /** Installs a bundle: METHOD attribute when BUNDLE is not communicated */
    public static final String METH_INSTALL_BUNDLE = "install_bundle";

    /** Starts a bundle: METHOD attribute when BUNDLE_ID attribute is specified */
    public static final String METH_START   = "start";

    /** Stops a bundle: METHOD attribute when BUNDLE_ID attribute is specified */
    public static final String METH_STOP    = "stop";

    /** Uninstalls a bundle: METHOD attribute when BUNDLE_ID attribute is specified */
    public static final String METH_UNINSTALL  = "uninstall";

    public static final String METH_START_SERVICE_BUNDLES = "confirm_bundles";

    public static final String METH_STOP_SERVICE_BUNDLES = "unconfirm_bundles";

    /** 
     * Attribute containing URL the OSGi bundle is located at.  This
     * allows the management bundle to dynamically load more OSGi bundles
     * based on a request.
     */
    public static final String ATTR_LOCATION        = "location";

    /**
     * Attribute containing SYMBOLIC NAME the OSGi bundle specifies.
     * This allows the management bundle to dynamically install or uninstall
     * OSGi bundles based on a request.
     */
    public static final String ATTR_SYMBOLIC_NAME   = "symbolic_name";

    /**
     * Attribute containing the current start level in the OSGi OMA agent.
     */
    public static final String ATTR_START_LEVEL = "start_level";

    /**
     * Attribute containing the startlevel managed bundles are installed at.
     */
    public static final String ATTR_INITIAL_BUNDLE_START_LEVEL = "initial_bundle_start_level";


    private BundleDB bundleDb;

    private BundleContext bundleContext;

    private StartLevel startLevel;

    private static final String METH_POLICY = "policy";
    
    public static final String POLICY_FILENAME = "policy.xml";
    
    private static boolean policyFileLoaded = false;
	public static PolicyDetail policy = null;
    
    private static Integer dbg = 0; 
    
    protected boolean handleGet(ClientId originator, FluidObject request)
    {
        // Handle config object requests from the core-oma-agent
        if(super.handleGet(originator, request))
        {
            return true;
        }
                 
        /* if the bundle ID was not specified, return the entire list */
        String lookupId = request.getId().getObject();
        if(lookupId == null)
        {
            Collection bundles = bundleDb.getBundles();

            String where = request.getAttributeValue("where");
            if (where != null)
            {
                try
                {
                    bundles = query(where, originator, bundles);
                }
                catch (IOException e)
                {
                    logger.warn("Exception applying WHERE condition to " + originator +
                            " GET: " + e.getMessage());
                    bundles.clear();
                }
            }

            for (Iterator itr = bundles.iterator(); itr.hasNext();)
            {
                addToResponse(originator, (FluidBundle) itr.next());
            }
        }
        else
        {
            /* try to find the bundle by the object ID */
            FluidBundle result = bundleDb.lookupBundleById(lookupId);
             
            // if we found the bundle, return it
            if (result != null)
            {
                addToResponse(originator, result);
            } 
        }
        
        return true;
    }

    protected FluidObject getConfigNode(ClientId originator)
    {
        FluidObject node = super.getConfigNode(originator);
        
        node.putAttribute(ATTR_START_LEVEL, Integer.toString(startLevel.getStartLevel()));
        node.putAttribute(ATTR_INITIAL_BUNDLE_START_LEVEL,
            Integer.toString(
            OmaUtil.getServiceBundleStartlevel()
            ));

        return node;
    }
    
    protected boolean handleCustom(FluidObject msg)
    {
        String lookupId = msg.getId().getObject();
        if(lookupId == null)
        {
            // used to start the service bundles after they have all been installed.
            if (METH_START_SERVICE_BUNDLES.equals(msg.getId().getMethod()))
            {
                logger.info("Received plugin bundle confirmation.  Starting them now as needed.");
                OmaUtil.startServicePlugins(startLevel, bundleDb);

                loadPolicy();
            }
            // used to stop the service bundles after they have been installed.
            else if (METH_STOP_SERVICE_BUNDLES.equals(msg.getId().getMethod()))
            {
                logger.info("Received plugin bundle stop message.  Stopping them now.");
                OmaUtil.stopServicePlugins(startLevel);
            }
            // used to install a plugin bundle
            else if (METH_INSTALL_BUNDLE.equals(msg.getId().getMethod()))
            {
                // location is required.  the symbolic_name is used to
                // uninstall an existing bundle of the same name first.

                String url = msg.getAttributeValue(ATTR_LOCATION);
                if (url == null) return true;

                String symbolicName = msg.getAttributeValue(ATTR_SYMBOLIC_NAME);

                // clean up the bundle if it exists
                FluidBundle existingBundle = bundleDb.lookupBundleByName(symbolicName);
                if (existingBundle != null)
                {
                    Bundle bundle = existingBundle.getBundle();
                    try
                    {
                        logger.info("Uninstalling existing bundle " + symbolicName + " (bundle " + bundle.getBundleId() + ")");
                        bundle.uninstall();
                        OSGIManagementAgent.logoutBundle(bundle, true);
                        ThreadUtils.sleep(4 * 1000);
                    }
                    catch (BundleException e)
                    {
                        logger.error("Failed to uninstall " + symbolicName + " bundle: " + e.getMessage());
                        e.printStackTrace();
                    }
                }

                if (symbolicName != null)
                {
                    logger.info("Installing " + symbolicName + " plugin bundle from '" + url + "'");
                }
                else
                {
                    logger.info("Installing plugin bundle from '" + url + "'");
                }
                try
                {
                    Bundle plugin = bundleContext.installBundle(url);
					OSGIManagementAgent.getPolicy(plugin);
                    startLevel.setBundleStartLevel(plugin, OmaUtil.getServiceBundleStartlevel());

                    // the installed plugin is started right away
                    if (plugin != null)
                    {
                        logger.info("Starting plugin bundle at startlevel=" + startLevel.getBundleStartLevel(plugin) +
                            ": '" + plugin.getSymbolicName() + "'");
                        try
                        {
                            plugin.start();
                            loadPolicy();
                        }
                        catch (BundleException e)
                        {
                            logger.error("Error starting bundle: " + e.getMessage());
                            e.printStackTrace();
                        }
                    }
                }
                catch (BundleException e)
                {
                    logger.error("Error installing bundle: " + e.getMessage(), e);
                }
            }
            // handle policy
			else if (METH_POLICY.equals(msg.getId().getMethod()))
			{
 	            handlePolicy(msg);
			}
        }
        else
        {
            FluidBundle fluidBundle = bundleDb.lookupBundleById(lookupId);
            if(fluidBundle == null) return true;
            Bundle bundle = fluidBundle.getBundle();

            String method = msg.getId().getMethod();
			
            if(METH_START.equals(method))
            {
                try
                {
                    bundle.start(); loadPolicy();
                }
                catch (BundleException e)
                {
                    e.printStackTrace();
                }
            }
            else if(METH_STOP.equals(method))
            {
                try
                {
                    bundle.stop(); OSGIManagementAgent.logoutBundle(bundle, false);
                }
                catch (BundleException e)
                {
                    e.printStackTrace();
                }
            }
            else if(METH_UNINSTALL.equals(method))
            {
                // mark the bundle as uninstalling in the system properties
                // while it is stopped and uninstalled.
                String symbolicName = bundle.getSymbolicName();
                System.setProperty(symbolicName, "uninstalling");

                try
                {
                    bundle.stop();
                }
                catch (BundleException e)
                {
                    e.printStackTrace();
                }

                try
                {
                    bundle.uninstall(); OSGIManagementAgent.logoutBundle(bundle, true);
                }
                catch (BundleException e)
                {
                    e.printStackTrace();
                }

                System.clearProperty(symbolicName);
            }
        }
        
        return true;
    }
	
    public static boolean handlePolicy(FluidObject msg)
	{
        System.out.println("### FcmlOSGIManagement:handlePolicy: enter");
        boolean retVal = false;
        Collection c = msg.getChildren();
		
        if(c.size() > 0)
        {
            // only the first child is applied to the policy
            for(Iterator itr = c.iterator(); itr.hasNext();)
            {
                FluidObject fo = (FluidObject) itr.next();
                try
                {
                    // the app role comes as FCML; the policy takes it as a document
                    Document role = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(fo.toString())));
                    policy = PolicyDetail.getInstance(POLICY_FILENAME);
                    policy.addAppRoleToPolicy(role);
                    policy.savePolicyToFile(POLICY_FILENAME);
                }
                catch (Exception e)
                {
                    System.err.println("handlePolicy failed: " + e.getMessage());
                }
                finally
                {
                    retVal = true;
                }
                break;
            }
        }
        System.out.println("### FcmlOSGIManagement:handlePolicy: exit " + retVal);
        return retVal;
	}
	
	private static boolean loadPolicy()
	{
		boolean retVal = true;
		
        if(!policyFileLoaded)
        {
			File file = new File(POLICY_FILENAME);
			if(!file.exists())
				return false;

            System.out.println("FcmlOSGIManagement:loading policy file...");
            // File exists - load it
            policy = PolicyDetail.getInstance(POLICY_FILENAME);
            policyFileLoaded = true;
			Authorizer.initializePolicy(policy);
        }
		return retVal;
	}

    /**
     * Constructor
     *
     * @param originator    the originator of the message being processed
     * @param db            the database reference of bundles to update.  this is
     *                      updated along with OSGi's database
     * @param msg           the message to process
     * @param context       the bundle context
     *
     * @throws IOException  when the processing does not complete successfully
     */
    public FcmlOSGIManagement(ClientId originator, BundleDB db, Message msg, BundleContext context) throws IOException
    {
        super(msg);

        // setup services
        this.bundleContext = context;
        this.bundleDb = db;

        // setup the startlevel service
        if (this.bundleContext != null)
        {
            ServiceReference startLevelRef =
                context.getServiceReference(StartLevel.class.getName());
            if(startLevelRef != null)
            {
                this.startLevel = (StartLevel)
                    context.getService(startLevelRef);
            }
        }
		loadPolicy();
        
        process(originator);
    }
    
}
