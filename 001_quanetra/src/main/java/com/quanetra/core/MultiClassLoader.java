package com.quanetra.core;

// A class loader that defines classes from bytes its subclass finds.
public abstract class MultiClassLoader extends ClassLoader {

	public MultiClassLoader() {
		super(MultiClassLoader.class.getClassLoader());
	}

	/** @return the bytes of the class, or null if there are none */
	protected abstract byte[] loadClassBytes(String className);

	/** Turns a class name into the name of its entry, e.g. "a.b.C" into "a/b/C.class". */
	protected String formatClassName(String className) {
		return className.replace('.', '/') + ".class";
	}

	protected Class findClass(String name) throws ClassNotFoundException {
		byte[] bytes = loadClassBytes(name);
		if (bytes == null)
			throw new ClassNotFoundException(name);
		return defineClass(name, bytes, 0, bytes.length);
	}
}
