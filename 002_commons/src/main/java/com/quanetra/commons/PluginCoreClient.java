/*
 * Runs a core client as an OSGi bundle. start keeps the bundle context and registers this instance
 * as a service under its runtime class name, and stop logs and shuts the client down. The stored
 * context then serves lookups of the permanent-properties and HTTP services, so those lookups
 * depend on start having run first.
 */
package com.quanetra.commons;

import java.util.Hashtable;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.http.HttpService;

public abstract class PluginCoreClient extends CoreClient implements BundleActivator {

    private final Logger logger = LoggerFactory.getLogger(PluginCoreClient.class);

    private BundleContext bundleContext;

    // get service attributes 
    protected java.util.Hashtable getServiceAttributes() {
        // Marks the service as a plugin next to its name and type. OSGi takes service properties
        // as a Dictionary, which Hashtable satisfies.
        Hashtable attrs = new  Hashtable();
        attrs.put("name", getServiceName());
        attrs.put("type", getServiceType());
        attrs.put("is_plugin", "true");
        return attrs;
    }
    
    protected FluidPermanentProperties getFPP() {
        BundleContext context = getBundleContext();
        // Before start has stored a context there is nothing to look up, so this returns null.
        if (null == context) {
            return null;
        }
        
        return (FluidPermanentProperties)context.getService(
                context.getServiceReference(FluidPermanentProperties.class.getName()));
    }

    /**
     * Whether an HTTP service is currently registered.
     */
    public boolean isHTTPServiceAvailable() {
        return (getHTTPService() != null);
    }
    /**
     * Gets the registered HTTP service
     * 
     * @return may return null if no HTTP service is registered
     */
    public HttpService getHTTPService() {
        BundleContext ctx = getBundleContext();
    	ServiceReference ref = ctx.getServiceReference(HttpService.class.getName());
    	HttpService retval = null;
    	// With no HTTP service registered the reference is null, and null is returned.
    	if (ref != null) {
    	    retval = (HttpService)ctx.getService(ref);
    	}
    	return retval;
    }

    protected BundleContext getBundleContext() {
        return bundleContext;
    }

    public void start(BundleContext context) {
        this.bundleContext = context;
        context.registerService(getClass().getName(), this, getServiceAttributes());
    }
    
    public void stop(BundleContext context) {
        this.logger.info("Framework has ordered bundle to stop: " + getServiceName());
        stopClient();
    }
}
