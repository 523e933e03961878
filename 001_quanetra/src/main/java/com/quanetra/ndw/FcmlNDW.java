package com.quanetra.ndw;

import com.quanetra.commons.ClientId;
import com.quanetra.commons.ClientPipe;
import com.quanetra.commons.Fcml;
import com.quanetra.commons.FcmlExecutor;
import com.quanetra.commons.FluidObject;
import com.quanetra.commons.Message;
import com.quanetra.commons.MethodId;

import java.io.IOException;
import java.util.List;
import java.util.Set;

public class FcmlNDW extends FcmlExecutor
{

	private ClientPipe pipe = null;
	private Set driverSet;
	
	private String LOG_SEARCH_NODE = "_result_log_check";
	
	@Override
	protected void handleIs(FluidObject obj)
	{
		handleRouterMessage(obj);

	}
	
	private String getNewDeviceMsg(FluidObject obj, String type)
	{
		if ("camera".equals(type)) {
			String brand = obj.getAttributeValue("brand");
			String wps = obj.getAttributeValue("wps");
			if (brand != null) {
				if ((wps != null) && wps.equals("true")) {
					return "New WPS " + brand + " camera discovered";
				} else {
					return "New " + brand + " camera discovered";
				}
			} else {
				return "New " + type + " discovered";
			}
		} else {
			return "New " + type + " discovered";
		}
	}
	
	@Override
	protected void handleIsNew(FluidObject obj)
	{			
		// if the router handled it, just return
		if (handleRouterMessage(obj)) { return; }
		
		// if its added by one of our known drivers or vns, ensure its
		// a valid device type
		String client = obj.getId().getClient();
		String type = obj.getAttributeValue("type");
		
		if (driverSet.contains(client) && isTypeValid(type)) 
		{
			// add a log to vns.
			Fcml fcml = new Fcml();
			fcml.setTo("vns");
			fcml.setFrom(pipe.getId());
	        FluidObject log = new FluidObject(new MethodId("new"));
	        log.putAttribute("type", "log");
	        log.putAttribute("urgency", "low");
	        
	        log.putAttribute("text", getNewDeviceMsg(obj, type));
			
			fcml.addChild(log);
			pipe.sendMessage(fcml);
		} else if ("vns".equals(client)) {
			// Update list of pending log messages
			if ("log".equals(type))
			{
				// send a search to vns for pending log messages so they can be
				// removed
		        Fcml fcml = new Fcml();
		        fcml.setTo("vns");
		        fcml.setFrom(pipe.getId());
		        FluidObject search = new FluidObject(new MethodId("search"));
		        search.putAttribute("result", LOG_SEARCH_NODE);
		        search.putAttribute("path", "log");
		        search.putAttribute("limit", "10");
		        search.putAttribute("order", "!created");
		        search.putAttribute("start", "100");
		        fcml.addChild(search);
				pipe.sendMessage(fcml);
			} else if ("set".equals(type)) {
				// only handle if it is a response to a log.
				if (obj.getId().getObject().equals(LOG_SEARCH_NODE))
				{
					// delete the logs returned so they are not read out in the future.
					List children = obj.getChildren();
					for (FluidObject child : (List<FluidObject>)children) {
						Fcml fcml = new Fcml(pipe.getId(), new ClientId(pipe.getId().getDomain(), "vns").toString());
						
						FluidObject msg = null;
						try {
							fcml.addChild(new FluidObject("<" + child.getText() + ".delete/>" ));
							pipe.sendMessage(fcml);
						} catch (IOException e) {
						}	
					}
				}
				
			}
		}
	}
	
	private boolean isTypeValid(String type) 
	{
		if (type == null) { return false; }
		return (type.equals("dimmer") || 
				type.equals("switch") ||
				type.equals("thermostat") ||
				type.equals("camera") ||
				type.equals("binary_sensor") ||
				type.equals("motion_sensor") ||
				type.equals("keypad") || 
				type.equals("shade") ||
				type.equals("fan"));
	}

	@Override
	protected void handleIsDeleted(FluidObject obj)
	{
		handleRouterMessage(obj);
	}
	
	/**
	 * Generic handling for router messages.
	 * 
	 * @param obj the object to handle
	 * @return - true iff the message should be consumed
	 */
	protected boolean handleRouterMessage(FluidObject obj)
	{
		if ("router".equals(obj.getId().getClient()))
		{
			// only want to handle changes to drivers
			if ("driver".equals(obj.getAttributeValue("type")))
			{
				String id = obj.getId().getObject();
				String method = obj.getId().getMethod();
				if ("is".equals(method) || "is_new".equals(method))
				{
					if (!driverSet.contains(id)) { driverSet.add(id); }
				} else if ("is_deleted".equals(method)) {
					if (driverSet.contains(id)) { driverSet.remove(id); }
				}
				
				return true;
			}
		}
		
		return false;
	}
	
	public FcmlNDW(ClientPipe pipe, Set driverSet, Message msg) throws IOException
	{
		super(msg);
		this.pipe = pipe;
		this.driverSet = driverSet;
		
		// process the children of the message
		process(pipe.getId());
	}
}
