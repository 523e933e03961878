/*
 * Keeps objects in a map keyed by object name and mirrors it to a file in the bundle data
 * directory, named by the subclass. put rewrites the whole file as the concatenated text of all
 * objects; readCacheImage parses that text back. The map is null until the first put or read and
 * again after purge, so both getters then return null.
 */
package com.torvilor.appmonitor;

import com.quanetra.commons.FluidObject;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public abstract class FluidObjectCollection {
	Map<String, FluidObject> objs; 
	
	static final String FILENAME = "service_authorizations";

	abstract protected String getFilename();

	public FluidObject get(String objKey) {
		if (objs != null) {
	      return objs.get(objKey);
		}
		return null;
	}
	  
	public Collection<FluidObject> get() {
		if (objs != null) {
	      return objs.values();
		}
		return null;
	}
	  
	/**
	 * Stores and rewrites the file when there is no entry or the entry is a different instance;
	 * the same instance returns false without writing, so in-place changes need an explicit
	 * writeCacheImage.
	 */
	public boolean put(String objKey, FluidObject obj) {
		if (objs == null) {
			objs = new HashMap<String, FluidObject>(); 
		}
		if (objs != null) {
			FluidObject oldObj = objs.get(objKey);
			if (oldObj == null || oldObj != obj) {
				objs.put(objKey,  obj);
				writeCacheImage();
				return true;
			}
		}
	    return false;
	}
	  
	public boolean isEmpty() {
	    return (objs == null || objs.isEmpty());
	}
	  
	@Override
	public String toString() {
		String retVal = new String();
		if (objs != null && !objs.isEmpty()) {
			for (FluidObject obj : objs.values()) {
				retVal += obj.toString();
			}
		}
		return retVal;
	}

	/**
	 * Clears memory only; the cache file is not touched.
	 */
	public void purge() {
		if (objs != null) {
			objs.clear();
			objs=null;
		}
	}
	
	public void writeCacheImage() {
		// IoHelper replaces the file and adds a line break after the text.
		IoHelper.writeFile(AppMonitorService.getBundlePath()+"/"+getFilename(), toString());
	}
	
	/**
	 * Reads concatenated objects until the stream ends or one fails to parse, keyed by object name
	 * as put is; the file is left as it is.
	 */
	public void readCacheImage() {
		// Existing entries are cleared first; a missing file leaves the collection empty.
		if (objs != null) {
			objs.clear();
		}
		 
		String name = AppMonitorService.getBundlePath()+"/"+getFilename();
		try {
			FileInputStream stream = new FileInputStream(name);
			
			if (stream != null) { 
                while (stream.available()>0) {
					try {
						FluidObject obj = new FluidObject(null, stream);
System.out.println ("-----> read object name = "+obj.getName()+"value = "+obj.toString());		
						if (objs == null) {
							objs = new HashMap<String, FluidObject>();
						}
						objs.put(obj.getId().getObject(), obj);
					} catch (IOException e) {
	                	break;
					}
                }
			}
		} catch (IOException e) {
		}
	}
}
