package com.quanetra.commons;

/**
 * Told about the external attributes an expression depends on.
 */
public interface DependantAttributeListener {
	void fireDependantAttribute(AttributeId attributeId);
}
