/*
 * Watches OSGi service events and runs plugin clients over in-process direct pipes. A registered
 * service marked is_plugin is fetched, connected and started, then kept in a map keyed by its
 * ServiceReference, and any bonus clients it offers are started too. When the service unregisters,
 * its entry is removed and the bonus clients are stopped before the main client; stopAllClients
 * drains the map the same way.
 */
package com.quanetra.core;

import com.quanetra.commons.CoreClient;
import com.quanetra.commons.Logger;
import com.quanetra.commons.LoggerFactory;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;

public class PluginServiceListener implements ServiceListener
{
	private final Logger logger = LoggerFactory.getLogger(PluginServiceListener.class);

	/**
	 * Holds only main clients whose connect succeeded; bonus clients are reached only through
	 * their parent.
	 */
	private Map clients;
	private BundleContext bundleContext;

	protected PluginServiceListener(BundleContext bundleContext)
	{
		this.bundleContext = bundleContext;
		clients = new HashMap();
	}

	protected void startClient(ServiceReference serviceReference)
	{
		if (!"true".equals(serviceReference.getProperty("is_plugin")))
			return;

		// A second REGISTERED event for the same reference is ignored, so a client is not
		// connected twice.
		if (clients.get(serviceReference) != null)
			return;

		CoreClient client = (CoreClient)bundleContext.getService(serviceReference);

		String version = (String) serviceReference.getBundle().getHeaders().get("Bundle-Version");
		logger.info("Starting plugin service: bundle=" + serviceReference.getBundle().getBundleId() + " name=" + client.getServiceName() + " version="
				+ version + " type=" + client.getServiceType());

		// When connect fails, the client is neither started nor recorded, and its bonus clients
		// are not started.
		if (client.connect(PipeFactory.createDirectClientPipe(client.getServiceType(),client.getServiceName())))
		{
			client.startClient();
			clients.put(serviceReference, client);
		}
		else
			return;
		
		List subclients = client.getBonusClients();
		if (subclients != null)
		{
			int subc_size = subclients.size();
			for (int x=0; x<subc_size; x++)
			{
				CoreClient subc = (CoreClient)subclients.get(x);
				logger.info("Starting subclient plugin service: name=" + subc.getServiceName() + " type=" + subc.getServiceType());
				
				// A bonus client whose connect fails is skipped without logging, and the rest are
				// still started.
				if (subc.connect(PipeFactory.createDirectClientPipe(subc.getServiceType(),subc.getServiceName())))
					subc.startClient();
			}
		}
	}

	protected void stopClient(ServiceReference serviceReference)
	{
		// The entry is removed first, so a reference that is not in the map, such as a plugin
		// whose connect failed, does nothing.
		CoreClient client = (CoreClient)clients.remove(serviceReference);
		if (null != client)
		{
			List subclients = client.getBonusClients();
			if (subclients != null)
			{
				int subc_size = subclients.size();
				for (int x=0; x<subc_size; x++)
				{
					CoreClient subc = (CoreClient)subclients.get(x);
					if (subc.isRunning())
						subc.stopClient();
				}
			}
			
			if (client.isRunning()) 
				client.stopClient();
		}
	}

	protected void stopAllClients()
	{
		if (null != clients)
		{
			// The loop ends because stopClient always removes the key it is given.
			while (clients.size() > 0)
			{
				ServiceReference ref = (ServiceReference)clients.keySet().iterator().next();
				stopClient(ref);
			}
		}
	}

	public void serviceChanged(ServiceEvent serviceEvent)
	{
		if (serviceEvent.getType() == ServiceEvent.REGISTERED)
			startClient(serviceEvent.getServiceReference());
		else if (serviceEvent.getType() == ServiceEvent.UNREGISTERING)
			stopClient(serviceEvent.getServiceReference());
	}
}
