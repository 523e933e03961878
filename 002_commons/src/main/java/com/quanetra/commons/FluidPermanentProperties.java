package com.quanetra.commons;

/**
 * Service for properties that are persisted and mirrored as system properties.
 */
public interface FluidPermanentProperties {

	/**
	 * Persist the key and set it as a system property.
	 */
	Object setProperty(String key, String value);

	/**
	 * Un-persist the key.
	 */
	Object remove(Object key);

	/**
	 * @return true if the key is persisted
	 */
	boolean isPermanentProperty(String key);
}
