/*
 * Runs as a bundle plugin client that answers bus messages and serves cached resource files over
 * HTTP. handleMessage builds one FcmlAppMonitor per message, which processes it at once, then
 * sends its direct response and its broadcast response. start records the bundle data directory in
 * the static bundlePath, which the collections and FcmlAppMonitor read, so start must run before
 * they build any path. It then loads the cached collections, asks for service authorizations when
 * none are cached, and re-asks with a purge whenever a bundle is installed or uninstalled. HTTP
 * registration of the resources folder follows HttpService registration events.
 */
package com.torvilor.appmonitor;

import com.quanetra.commons.ClientPipe;
import com.quanetra.commons.CoreService;
import com.quanetra.commons.Fcml;
import com.quanetra.commons.Logger;
import com.quanetra.commons.LoggerFactory;
import com.quanetra.commons.Message;
import com.quanetra.commons.PluginCoreClient;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.BundleListener;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;
import org.osgi.service.http.HttpContext;
import org.osgi.service.http.HttpService;
import org.osgi.service.http.NamespaceException;

/**
 * Service to handle incoming requests over the Fluid-OS bus.
 */
public class AppMonitorService extends PluginCoreClient implements ServiceListener {
    private final Logger logger = LoggerFactory.getLogger(AppMonitorService.class);
    public static final String SERVICE_NAME = "ntgr_appmonitor";
    public static final String SERVICE_TYPE = CoreService.Type.AGENT.toString();
    
    private BundleListener bundleListener = null;
    /**
     * Canonical data directory of the bundle, set in start and null before it; cache files and the
     * resources folder live under it.
     */
    private static String bundlePath = null;
	private PathMapperContext pathMapperContext = null;
	/**
	 * Keeps register and unregister paired, so a second register is skipped until an unregister
	 * has run.
	 */
	boolean httpRegistered = false;
	public static final String APPMONITOR_URL_BASE = "/appmonitor/resources";

	public String getServiceName() {
		return SERVICE_NAME;
	}

	public String getServiceType() {
		return SERVICE_TYPE;
	}

	/**
	 * Receives a FCML message from a listening client, and handles it.
	 */
	public void handleMessage(Message message) throws IOException {
		// Locks the same monitor as stop, so a message is never handled while the listener is
		// being removed and the client stopped.
		synchronized (this) {
			ClientPipe p = getClientPipe();
			FcmlAppMonitor fcml = new FcmlAppMonitor(message, p);
			Fcml f = fcml.getResponse();
			if (f != null) {
				p.sendMessage(f);
			}
			f = fcml.getBroadcastResponse();
			if (f != null) {
				p.sendMessage(f);
			}
		}
	}

	/**
	 * The filter limits service events to HttpService registrations; listening starts before
	 * receiving, so an HTTP service that appears later is still seen.
	 */
	public void run() {
		if (isRunning()) {
			try {
				getBundleContext().addServiceListener(
						this,
						"(objectClass=" + HttpService.class.getName() + ")");
			} catch (InvalidSyntaxException e) {
				logger.warn("Adding HttpService listener failed.");
			}
			startReceiving();
		}
	}

	@Override
	public void startClient() {
		super.startClient();
	}

	@Override
	public void stopClient() {
		super.stopClient();
	}

	public static String getBundlePath() {
		return bundlePath;
	}

	@Override
	public void start(BundleContext context) {
		super.start(context);
		
        try {
			// The empty name gives the root of the data area; on IOException bundlePath keeps its
			// previous value.
			bundlePath = context.getDataFile("").getCanonicalPath();
		} catch (IOException e1) {
		}
		
        if (context.getBundles().length > 0) {
			// Drops a listener left by an earlier start, so a repeated start never holds two
			// listeners.
			if (bundleListener != null) {
				context.removeBundleListener(bundleListener);
				bundleListener = null;
			}
System.out.println ("<<>><<>><<       start");			
			// isInstance is checked before getInstance creates the singleton, so the cache images
			// are read only the first time in this class loader.
			if (!ServiceAuthorizations.isInstance()) {
System.out.println ("<<>><<>><<       read cache");				
				ServiceAuthorizations.getInstance().readCacheImage();
				Services.getInstance().readCacheImage();
				Models.getInstance().readCacheImage();
			}
			// An empty cache leads to a query without purge; the authorization replies then fill
			// the other collections.
			if (ServiceAuthorizations.getInstance().isEmpty()) {
System.out.println ("<<>><<>><<       query auths");				
		    	FcmlAppMonitor.queryServiceAuthorizations(getClientPipe(), false);
			}
        	bundleListener = new BundleListener() {
				public void bundleChanged(BundleEvent event) {
					switch (event.getType()) {
						case BundleEvent.INSTALLED:
						case BundleEvent.UNINSTALLED: {
							// Skips events delivered after stop has cleared the field.
							if (bundleListener != null) {
						    	// With purge true the data directory and all three collections are
						    	// emptied before the new query.
						    	FcmlAppMonitor.queryServiceAuthorizations(getClientPipe(), true);
							}
							break;
						}
					}
				}
        	};
        	context.addBundleListener(bundleListener);
        }
  		// Runs even with no HttpService present; serviceChanged registers later when one appears.
  		registerHttpResources(context);
	}
	
	@Override
	public void stop(BundleContext context) {
	    unregisterHttpResources(context);
		synchronized (this) {
			if (bundleListener != null) {
				context.removeBundleListener(bundleListener);
				bundleListener = null;
			}
			
			super.stop(context);
		}
	}
	
	/**
	 * Uses whichever HttpService is current; the path context is built once and reused, so its
	 * base path is fixed at the bundlePath seen on the first call.
	 */
	private void registerHttpResources(BundleContext coreContext) {
		if (httpRegistered) {
			return;
		}
		ServiceReference ref = coreContext.getServiceReference(HttpService.class.getName());
		if (ref != null) {
			HttpService service = (HttpService)coreContext.getService(ref);
  			if (service != null) {
  				if (pathMapperContext == null) {
  					pathMapperContext =
  	  					new PathMapperContext(service.createDefaultHttpContext(),
  								"file://" + getBundlePath() + "/resources");
  				}
  				if (service == null) System.out.println ("TRACE: service == null");
  				
  		  		try {
  		  			service.registerResources(APPMONITOR_URL_BASE,"/",pathMapperContext);
  		  			// Set only on success; a NamespaceException leaves the flag false, so a later
  		  			// service event tries again.
  		  			httpRegistered = true;
  		  		} catch (NamespaceException e) {
  		  			logger.error("Namespace exception when registering "
  		  					+ "appmonitor servlets: "
  		  					+ e.getMessage(), e);
  		  		}
  			} 
		}
	}

	private void unregisterHttpResources(BundleContext coreContext) {
		if (!httpRegistered) {
			return;
		}
		ServiceReference ref = coreContext.getServiceReference(HttpService.class.getName());
		if (ref == null) {
			System.out.println ("Core: null ServiceReference");
			return;
		}
		
		HttpService service = (HttpService)coreContext.getService(ref);
		if (service == null) {
			System.out.println ("Core: null HttpService");
			return;
		}
		
	    // The flag is cleared only once unregister has actually been called on a service.
	    service.unregister(APPMONITOR_URL_BASE);
	    httpRegistered = false;
	}
	
	public void serviceChanged (ServiceEvent event) {
		ServiceReference ref = event.getServiceReference();
		
		// Drops every reference whose text lacks "Http", on top of the filter set in run.
		if (ref.toString().indexOf("Http")<0) return;
		
		System.out.println ("AppMonitor serviceChanged: "+ref.toString()+" - "+event.getType());
		
		if (event.getType()==ServiceEvent.REGISTERED) {
			registerHttpResources(getBundleContext());
		}
		
		if (event.getType()==ServiceEvent.UNREGISTERING) {
			unregisterHttpResources(getBundleContext());			
		}
		
		// A modified service is unregistered and registered again against the current reference.
		if (event.getType()==ServiceEvent.MODIFIED) {
			unregisterHttpResources(getBundleContext());
			registerHttpResources(getBundleContext());
		}
	}
	
	/**
	 * HttpContext that keeps the default context's MIME types and security check but resolves each
	 * requested name under a file URL base.
	 */
	class PathMapperContext
		implements HttpContext {
		final HttpContext defaultContext;
		final String localPath;
		
		public PathMapperContext (HttpContext defaultContext, String realPath) {
			this.defaultContext = defaultContext;
			this.localPath = realPath;
		}

		public String getMimeType(String name) {
			return defaultContext.getMimeType(name);
		}

		public URL getResource(String name) {
			URL retVal = null;
			try {
				// The name is appended after a slash; a malformed URL gives null, which the HTTP
				// service treats as a missing resource.
				retVal = new URL(localPath+"/"+name);
			} catch (MalformedURLException e) {
			}
			return retVal;
		}

		public boolean handleSecurity(HttpServletRequest request,
				HttpServletResponse response) throws IOException {
			return defaultContext.handleSecurity(request, response);
		}	
	}
}
