/*
 * Singleton collection of service authorizations cached in the "service_authorizations" file;
 * isInstance reports creation without creating one.
 */
package com.torvilor.appmonitor;

public class ServiceAuthorizations
	extends FluidObjectCollection {
	  
	static FluidObjectCollection instance = null;

	@Override
	protected String getFilename() {
		return "service_authorizations";
	}
	
	public static FluidObjectCollection getInstance() {
		if (instance == null) {
			instance = new ServiceAuthorizations();
		}
		return instance;
	}
	
	public static boolean isInstance() {
		return (instance != null);
	}
}
