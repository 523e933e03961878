/*
 * Singleton collection of service objects cached in the "services" file; isInstance reports
 * creation without creating one.
 */
package com.torvilor.appmonitor;

public class Services
	extends FluidObjectCollection {
	  
	static FluidObjectCollection instance = null;

	@Override
	protected String getFilename() {
		return "services";
	}
	
	public static FluidObjectCollection getInstance() {
		if (instance == null) {
			instance = new Services();
		}
		return instance;
	}
	
	public static boolean isInstance() {
		return (instance != null);
	}
}
