package com.quanetra.core;

// A class loader that loads class bytes from a JAR file.
public class JarClassLoader extends MultiClassLoader {

    // Resources of the JAR file
    private JarResources jarResources;
  
	public JarClassLoader(String jarName) {
		super();
        jarResources = new JarResources(jarName);
	}

    /**
     * Lookup uses the name returned by formatClassName, not the raw class name, so the JAR entries
     * must match that form.
     */
    @Override
    protected byte[] loadClassBytes(String className) {
        // Support the MultiClassLoader's class name munging facility.
        String cn = formatClassName(className);

        // Attempt to get the class data from the JarResources.
        return (jarResources.getResource(cn));
    }
}
