package com.quanetra.core;

import com.quanetra.commons.CommServer;
import com.quanetra.commons.CoreClient;
import com.quanetra.commons.CoreConfig;
import com.quanetra.commons.FluidPermanentProperties;
import com.quanetra.commons.IOUtils;
import com.quanetra.commons.Logger;
import com.quanetra.commons.LoggerFactory;
import com.quanetra.commons.Restartable;
import com.quanetra.commons.ThreadUtils;
import com.quanetra.config.ConfigServlet;
import com.quanetra.config.DeactivateServlet;
import com.quanetra.config.GetstatusServlet;
import com.quanetra.config.JarServlet;
import com.quanetra.config.LaunchServlet;
import com.quanetra.config.ShutdownServlet;
import com.quanetra.devices.DevicesService;
import com.quanetra.jarrunner.JarRunnerService;
import com.quanetra.ndw.NewDeviceWatcherService;
import com.quanetra.oma.OSGIManagementAgent;
import com.quanetra.proxy.Fhp;
import com.quanetra.renderer.RendererService;
import com.quanetra.trigger.TriggerService;
import com.quanetra.tss.TemporalSyncService;
import com.quanetra.vns.VirtualNodeService;

import java.io.IOException;
import java.net.URL;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;
import org.osgi.service.http.HttpContext;
import org.osgi.service.http.HttpService;
import org.osgi.service.http.NamespaceException;

/**
 * When this bundle is started it automatically starts up the socket server that waits for
 * connections from clients external to this module.
 *
 * Depending on the type of client connection required, different pipe types can
 * be used for communication.
 *
 */
public class Core implements BundleActivator, ServiceListener, Restartable
{
	private final Logger logger = LoggerFactory.getLogger(Core.class);
	public static final String URL_BASE = "/fcp";
	public static final String CONFIG_URL_BASE = "/config";
	public static final String JAR_URL_BASE = "/jar";
	public static final String FHP_URL_BASE = "/fhp";
	public static final String GETSTATUS_URL_BASE = "/getstatus";
	public static final String SHUTDOWN_URL_BASE = "/shutdown";

	public static final String LAUNCH_URL_BASE = "/launch";
	public static final String DEACTIVATE_URL_BASE = "/deactivate";
	public static final String MFGTEST_URL_BASE = "/mfgtest";

	/** the started core, or null while stopped */
	private static Core INSTANCE;

	/** indicates whether core has been started */
	private boolean running;
	private boolean watching;

	/** a server used for communicating with the outside world via sockets */
	private CommServer socketServer;

	/** a list of client objects being managed (depending) by core */
	private ArrayList coreClients;

	/** a listener to handle ServiceEvents */
	private PluginServiceListener psl;

	/** own osgi bundle context */
	private BundleContext bundleContext;

	/** Object used to lock servlet registration and unregistration */
	private Object SERVLETS_LOCK = new Object();

	/** true if servlets for core have been registered */
	private boolean servletsLoaded;

	/** "/": the root servlet is registered as a ResourceServlet for docroot directory content */
	private boolean rootServletLoaded = false;

	/** core docroot directory within the core jar */
	private final String CORE_DOCROOT = "wwwroot";
	/** special docroot directory content "/" request for provided by an http service */
	private final String HTTP_SERVICE_DOCROOT = "wwwroot/";
	/** default docroot directory for root servlet */
	private final String DEFAULT_DOCROOT = "/" + CORE_DOCROOT;  //s/b same as CORE_DOC_ROOT
	/** default page to display a real request for "/" is made to the root servlet */
	private final String DEFAULT_ROOTPAGE = "index.html";

	/** root content is made available from this directory (no trailing '/') */
	private String docroot = DEFAULT_DOCROOT;
	/** default page to display if a request for "/" is made */
	private String rootpage = DEFAULT_ROOTPAGE;

	/** object for obtaining resources to return for root servlet resource requests */
	private Object servletResourcesObject;

    private ShutdownServlet shutdownServlet;

	public Core getInstance() {
		return INSTANCE;
	}

	public boolean isRunning()
	{
		return running;
	}
	
   public void restart()
   {
   	logger.info("Restarting Fluid Core");
   	Bundle coreBundle = bundleContext.getBundle();
   	try {
			coreBundle.stop();
		}
		catch (BundleException e) {
			logger.error("Failed to stop core bundle: " + e.getMessage()) ;
		}
		try {
			coreBundle.start();
		}
		catch (BundleException e) {
			logger.error("Failed to restart core bundle: " + e.getMessage());
		}
   }

	private void initClientCommunications()
	{
		socketServer = new SocketCommServer();
	}


	private void closeClientCommunications()
	{
		socketServer.stop();
	}

	/**
	 *  Core listens to changes in services for two reasons.  The first (if core is running), is if an
	 *  http service is started or stopped.  In this case a servlet may need to be registered
	 *  or unregistered in the appropriate http service. The second reason is to watch for
	 *  the start and stop of 4HM_UI services.  This indicates the core user interface should
	 *  be managed by the 4HM_UI service provider
	 *
	 * @param ev
	 */
	public void serviceChanged(ServiceEvent ev)
	{
		ServiceReference sr = ev.getServiceReference();
		if (running) {
			if (sr.toString().indexOf("Http") >= 0) {
				System.out.println("Core serviceChanged: " + sr.toString() + " - " + ev.getType());
				if (ev.getType() == ServiceEvent.REGISTERED)
					registerServlets();
				else if (ev.getType() == ServiceEvent.UNREGISTERING)
					unregisterServlets();
				else if (ev.getType() == ServiceEvent.MODIFIED) {
					unregisterServlets();
					registerServlets();
					}
				}
			else
				refreshRootServlet();
			}
		}

	/**
	 * Set configuration attributes for root servlet based on the given service reference.
	 * If the service reference is null, then defaults are applied.
	 *
	 * If an attribute is not specified, then the entire reference is ignored and defaults are used.
	 *
	 * @param sr a reference to the 4HM_UI service object, or null if any 4HM_UI service is stopping
	 *
	 * @return true - success (docroot and rootpage determined)<br>
	 *         false - reference indicates entire service should be ignored
	 */
	private boolean setUIService(ServiceReference sr)
	{
		if (sr == null) {
			docroot = DEFAULT_DOCROOT;
			rootpage = DEFAULT_ROOTPAGE;
			servletResourcesObject = null;
			return(true);
			}
		docroot = (String) sr.getProperty("docroot");
		rootpage = (String) sr.getProperty("rootpage");
		servletResourcesObject = bundleContext.getService(sr);
		if (docroot != null && rootpage != null) {
			if (servletResourcesObject != null)
				return(true);
			logger.error("The registered 4HM_UI service does not supply a service object.");
			setUIService(null);
			}
		else {
			logger.error("The registered 4HM_UI service does not supply required properties 'docroot' and 'rootpage'");
			setUIService(null);
			}
		return(false);
		}

	private void registerRootServlet(HttpService http)
	{
		if (rootServletLoaded)
			return;

		if (servletResourcesObject == null)
			servletResourcesObject = this;
		HttpContext rootContext = new HttpContext() {
			public String getMimeType(String name) { return null; }
			public URL getResource(String resource) {
				if (resource != null && (resource.equals(HTTP_SERVICE_DOCROOT) || resource.equals(docroot)))
					resource = docroot + "/" + rootpage;
				return servletResourcesObject.getClass().getResource(resource);
				}
			public boolean handleSecurity(HttpServletRequest request, HttpServletResponse response) throws IOException { return true; }
			};
		try {
			http.registerResources("/", docroot, rootContext);
			rootServletLoaded = true;
			}
		catch (NamespaceException e) {
			logger.error("Namespace error registering root servlet: " + e.getMessage(), e);
			}
		}

	private void unregisterRootServlet(HttpService http)
	{
		if (rootServletLoaded) {
			http.unregister("/");
			rootServletLoaded = false;
			}
		}

	private void refreshRootServlet()
	{
		synchronized (SERVLETS_LOCK) {
			try
			{
				ServiceReference[] refs = null;
				try {
					refs = bundleContext.getServiceReferences(null, "(4hmService=4HM_UI)");
					}
				catch (InvalidSyntaxException e) {}	// meaningless exception

				boolean uiFound = refs != null && refs.length == 1;
				setUIService(uiFound ? refs[0] : null);

				if (servletsLoaded) {
					ServiceReference sr = bundleContext.getServiceReference(HttpService.class.getName());
					if(sr != null) {
						System.out.println("Found HttpService: " + HttpService.class.getName());
						HttpService http = (HttpService)bundleContext.getService(sr);
						if (http != null) {
							unregisterRootServlet(http);
							registerRootServlet(http);
							}
						}
					}
			}
			catch(IllegalStateException e)
			{
				logger.error("Caught illegal state exception when trying to register servlets for core: " + e.getMessage());
			}
		}
	}


	/**
	 * Install servlets and resources urls for core.  This method is called from this bundle's initialization method
	 * and the service change handler if core is starting up and an HttpService is registered.
	 *
	 */
	private void registerServlets()
	{
		synchronized (SERVLETS_LOCK) {
			if (servletsLoaded)
				return;
			try
			{
				ServiceReference sr = bundleContext.getServiceReference(HttpService.class.getName());
				if(sr != null)
				{
					HttpService http = (HttpService)bundleContext.getService(sr);
					try {
						logger.info("Registering core servlets");
						System.out.println("TRACE: Registering core servlets - begin");
						if (http == null) System.out.println("TRACE: service==null");
						HttpContext httpContext = http.createDefaultHttpContext();
						http.registerServlet(URL_BASE, new CoreServlet(), null, httpContext);
						http.registerServlet(CONFIG_URL_BASE, new ConfigServlet(), null, httpContext);
						http.registerServlet(FHP_URL_BASE, new Fhp(), null, httpContext);
						http.registerServlet(JAR_URL_BASE, new JarServlet(), null, httpContext);
						http.registerServlet(GETSTATUS_URL_BASE, new GetstatusServlet(), null, httpContext);
						http.registerServlet(SHUTDOWN_URL_BASE, new ShutdownServlet(bundleContext), null, httpContext);
						http.registerServlet(LAUNCH_URL_BASE, new LaunchServlet(), null, httpContext);
						http.registerServlet(DEACTIVATE_URL_BASE, new DeactivateServlet(), null, httpContext);
						http.registerServlet(MFGTEST_URL_BASE, new MfgTestServlet(), null, httpContext);
						registerRootServlet(http);
						System.out.println("TRACE: Registering core servlets - done");
						servletsLoaded = true;
					} catch (ServletException e) {
						logger.error("Servlet exception when registering core servlets: "+ e.getMessage(), e);
					} catch (NamespaceException e) {
						logger.error("Namespace exception when registering core servlets: "+ e.getMessage(), e);
					}						
				}
				else
				{
					logger.warn("No http service found by core.  Will monitor services to see if http service appears later.");
				}
			}
			catch(IllegalStateException e)
			{
				logger.error("Caught illegal state exception when trying to register servlets for core: " + e.getMessage());
			}
		}
	}


	/**
	 * Uninstall servlets and resources urls for core.  This method is called from this bundle's shutdown
	 * method and the service change handler if core HttpService is stopping.  The
	 * servlets are unregistered from the http service used in registration.
	 *
	 * The servlets unregistration method is called even if the http service is not loaded, but is
	 * only performed if we believe the servlet has actually been loaded.
	 *
	 */
	private void unregisterServlets()
	{
		synchronized (SERVLETS_LOCK) {
			if (!servletsLoaded)
				return;
			ServiceReference sr = bundleContext.getServiceReference(HttpService.class.getName());
			if (sr == null) {
				System.out.println("Core: null ServiceReference");
				servletsLoaded = false;
				rootServletLoaded = false;
				return;
				}
			HttpService http = (HttpService) bundleContext.getService(sr);
			if (http == null) {
				System.out.println("Core: null HttpService");
				servletsLoaded = false;
				rootServletLoaded = false;
				return;
				}
			logger.info("Unregistering core servlets");
			http.unregister(URL_BASE);
			http.unregister(CONFIG_URL_BASE);
			http.unregister(FHP_URL_BASE);
			http.unregister(JAR_URL_BASE);
			http.unregister(GETSTATUS_URL_BASE);
			http.unregister(SHUTDOWN_URL_BASE);
			http.unregister(LAUNCH_URL_BASE);
			http.unregister(DEACTIVATE_URL_BASE);
			http.unregister(MFGTEST_URL_BASE);
			unregisterRootServlet(http);
			servletsLoaded = false;
			System.out.println("Core: unregisterServlets complete");
		}
	}

	/**
	 * Log each of the system properties whose name starts with "core." at debug level.
	 */
	public void logCoreSystemProperties() {
	    if (!Logger.isDebugEnabled()) return;
		
		Properties p = System.getProperties();
		for (Iterator iter = p.entrySet().iterator(); iter.hasNext();) {
        Map.Entry prop = (Map.Entry) iter.next();
        String key = (String)prop.getKey();
        if (key.startsWith("core.")) {
        	logger.debug("Property " + key + ": " +prop.getValue());
			}
			}
		}
	
	private void initSsl() {		
		// Install a socket factory that validates certificate chains with the platform's default trust managers
		try
		{
			SSLContext sc = SSLContext.getInstance("SSL");
			sc.init(null, null, new SecureRandom());
			HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
		} catch (Exception e)
		{
			System.err.println("setDefaultSSLSocketFactory exception=" + e.getMessage());
		}
	}

	/**
	 * Start this bundle.
	 *
	 * Starts the socket server and log client connection requests.
	 */
	public void start(BundleContext bc)
	{
		bundleContext = bc;
		logger.info("FLUID Core " + System.getProperty("fluid.core.version"));
		logger.info("Copyright 2006-2009 Example Systems, Inc. All rights reserved.");
		logger.info("Starting core, thread status is:\n" + ThreadUtils.getThreadGroupDescription());

		MessageRouter.start();
		
		// Register the Fluid core permanent properties
		ServiceReference serviceRef = bc.getServiceReference(FluidPermanentProperties.class.getName());
		if (null == serviceRef)
		{
			logger.info("Loading configuration properties");
			bc.registerService(FluidPermanentProperties.class.getName(), CorePersistentConfig.getInstance(), null);			
			CoreConfig.loadDefaults();
		}

		LoggerFactory.init(bc);

		// This initialization must come after loading the config properties.
		if ("true".equals(System.getProperty("core.pgw.ssl"))) initSsl();
		
		logger.info("FLUID Core " + System.getProperty("fluid.core.version"));
		logger.info("Copyright 2006-2009 Example Systems, Inc. All rights reserved.");
		logCoreSystemProperties();
					
		initClientCommunications();
		
		coreClients = new ArrayList(9);
		coreClients.add(new CoreDiagEngine(bc));
		coreClients.add(new VirtualNodeService());
		coreClients.add(new RendererService());
		coreClients.add(new TriggerService());
		coreClients.add(new JarRunnerService());
		coreClients.add(new TemporalSyncService());
		coreClients.add(new NewDeviceWatcherService());
		coreClients.add(new DevicesService());
		coreClients.add(new OSGIManagementAgent(bc));

		for (Iterator iter = coreClients.iterator(); iter.hasNext();)
		{
			CoreClient client = (CoreClient) iter.next();
			client.connect(PipeFactory.createDirectClientPipe(client.getServiceType(), client.getServiceName()));
			client.startClient();
		}

		try {
			bc.addServiceListener(this, "(|(objectClass=" + HttpService.class.getName() + ")(4hmService=4HM_UI))");
		}
        catch (InvalidSyntaxException e) {
	        logger.warn("Adding HttpService listener failed: " + e.getMessage());
        }

		registerServlets();
		refreshRootServlet();
		
		psl = new PluginServiceListener(bc);
		bc.addServiceListener(psl);

		// Initially populate the tables (new core services could just get loaded)
		try
		{
			ServiceReference[] serviceRefs = bc.getServiceReferences(null, null);
			for (int i = 0; i < serviceRefs.length; i++)
			{
				psl.startClient(serviceRefs[i]);
			}
		} catch (InvalidSyntaxException e)
		{
			logger.error("Invalid syntax sent to getAllServiceReferences: " + e.getMessage(), e);
		}

		INSTANCE = this;
		IOUtils.setCore(this);
		running = true;

	}

	/**
	 * Stop this bundle.
	 */
	public void stop(BundleContext bc)
	{
		logger.info("Stopping the fluid core bundle");
		long ts = System.currentTimeMillis();
		INSTANCE = null;
		IOUtils.unsetCore();
		System.out.println("unsetCore: " + (System.currentTimeMillis()-ts));

		MessageRouter.stop();
		System.out.println("MessageRouter.stop: " + (System.currentTimeMillis()-ts));

		logger.info("Stopping all fluid core plugins now");
		psl.stopAllClients();
		System.out.println("MessageRouter.stop: " + (System.currentTimeMillis()-ts));

		logger.info("Stopping all internal core plugins now");
		for (Iterator iter = coreClients.iterator(); iter.hasNext();)
		{
			CoreClient client = (CoreClient) iter.next();
			client.stopClient();
		}
		System.out.println("MessageRouter.stop: " + (System.currentTimeMillis()-ts));
		coreClients.clear();

		System.out.println("coreClients.clear: " + (System.currentTimeMillis()-ts));

		bc.removeServiceListener(this);

		unregisterServlets();
		closeClientCommunications();
		System.out.println("closeClientCommunications: " + (System.currentTimeMillis()-ts));
		running = false;
		System.out.println("watcher stop: " + (System.currentTimeMillis()-ts));

		logger.debug("Completed stopping of the fluid core bundle");
		LoggerFactory.close();
		System.out.println("Logger  close: " + (System.currentTimeMillis()-ts));

	}

	public Core()
	{
		running = false;
		new VersionConfig();
		servletsLoaded = false;
		rootServletLoaded = false;

	}
}
