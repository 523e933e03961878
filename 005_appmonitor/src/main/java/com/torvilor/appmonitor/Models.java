/*
 * Singleton collection of model objects cached in the "models" file; isInstance reports creation
 * without creating one.
 */
package com.torvilor.appmonitor;

public class Models
	extends FluidObjectCollection {
	  
	static FluidObjectCollection instance = null;

	@Override
	protected String getFilename() {
		return "models";
	}
	
	public static FluidObjectCollection getInstance() {
		if (instance == null) {
			instance = new Models();
		}
		return instance;
	}
	
	public static boolean isInstance() {
		return (instance != null);
	}
}
