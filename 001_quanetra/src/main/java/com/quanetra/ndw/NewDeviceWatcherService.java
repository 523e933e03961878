package com.quanetra.ndw;

import com.quanetra.commons.CoreClient;
import com.quanetra.commons.CoreService;
import com.quanetra.commons.Fcml;
import com.quanetra.commons.FluidObject;
import com.quanetra.commons.Message;
import com.quanetra.commons.MethodId;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

public class NewDeviceWatcherService extends CoreClient
{

	public final static String SERVICE_NAME = "ndw";
	public final static String SERVICE_TYPE = CoreService.Type.DRIVER.toString();
	
	private Set driverSet;
	
	@Override
	public String getServiceName() {
		return SERVICE_NAME;
	}

	@Override
	public String getServiceType() {
		return SERVICE_TYPE;
	}

	@Override
	public void handleMessage(Message msg) throws IOException {
		new FcmlNDW(pipe, driverSet, msg);
	}


	@Override
	public void run() 
	{
		if (isRunning())
		{
			// get the list of current drivers and watch for new drivers or 
			// deleted drivers.
			driverSet = new HashSet();
			
			// ask the router for a list of current drivers
			Fcml fcml = new Fcml();
			fcml.setFrom(pipe.getId());
			fcml.setTo("router@" +pipe.getId().getDomain());
			fcml.addChild(new FluidObject(new MethodId("get")));
			pipe.sendMessage(fcml);
			
			startReceiving();
		}
	}

}
