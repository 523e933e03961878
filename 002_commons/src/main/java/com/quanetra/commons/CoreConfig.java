package com.quanetra.commons;

import java.net.URL;

/**
 * Default core properties, bundled as /core-defaults.properties.
 */
public class CoreConfig extends ConfigBase
{
	protected URL getFile()
	{
		return CoreConfig.class.getResource("/core-defaults.properties");
	}

	/**
	 * Sets the defaults as system properties, except those already set.
	 */
	public static void loadDefaults()
	{
		new CoreConfig();
	}
}
