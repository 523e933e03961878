/*
 * Gives ConfigBase the classpath-root resource /version.properties as its file.
 */
package com.quanetra.core;

import com.quanetra.commons.ConfigBase;

import java.net.URL;

public class VersionConfig extends ConfigBase
{
  protected URL getFile()
  {
    return getClass().getResource("/version.properties");
  }
}
