/*
 * At construction, this loads the properties from getFile and copies each one into the system
 * properties unless it has been overridden.
 */
package com.quanetra.commons;

import java.net.URL;
import java.util.Properties;

public abstract class ConfigBase
{
	protected abstract URL getFile();

	
	protected ConfigBase()
	{
		Properties props = new Properties();
		IOUtils.loadProps(getFile(), props);
		IOUtils.setAsSystemPropsIfNotOverridden(props);
	}
}
