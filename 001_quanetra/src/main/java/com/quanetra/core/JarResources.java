package com.quanetra.core;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

// The entries of a JAR file, read on demand.
public class JarResources {

	private String jarName;

	public JarResources(String jarName) {
		this.jarName = jarName;
	}

	/** @return the bytes of the named entry, or null if the jar has no such entry or can't be read */
	public byte[] getResource(String name) {
		ZipFile zf = null;
		try {
			zf = new ZipFile(jarName);
			ZipEntry ze = zf.getEntry(name);
			if (ze == null)
				return null;
			InputStream in = zf.getInputStream(ze);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) > 0;)
				out.write(buf, 0, n);
			return out.toByteArray();
		}
		catch (IOException e) {
			return null;
		}
		finally {
			try { if (zf != null) zf.close(); } catch (IOException e) {}
		}
	}
}
