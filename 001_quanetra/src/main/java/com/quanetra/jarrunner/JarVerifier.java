package com.quanetra.jarrunner;

import com.quanetra.commons.Logger;
import com.quanetra.commons.LoggerFactory;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.Principal;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

public class JarVerifier
{
	/* the class for logging purposes */
	private final Logger logger = LoggerFactory.getLogger(JarVerifier.class);
	
	/* Certificate type */
	private static final String CERT_X509 = "X.509";

	/* the Jar file to verify */
	private JarFile jarFile = null;
	
	/* the certificate to compare against */
	private X509Certificate cert = null;

	/**
	 * @param jarFile - the jar file to work with
	 */
	public JarVerifier(JarFile jarFile)
	{
		this.jarFile = jarFile;
	}

	/**
	 * Reads all entries of the jar and checks that every entry outside
	 * META-INF is signed with the expected certificate.
	 *
	 * @return true if the manifest exists and all entries are validly signed
	 */
	private boolean loadManifest()
	{
		logger.debug("Beginning Reading Manifest");

		// Ensure the jar file has a manifest.
		Manifest man;

		try
		{
			man = jarFile.getManifest();

			if (man == null)
			{
				logger.warn("No manifest file found in the jar");
				return false;
			}
		}
		catch (IOException ex)
		{
			logger.warn("Error reading from the jarfile");
			return false;
		}

		boolean result = true;
		try
		{
			byte[] buffer = new byte[256];

			// ensure all the entries are readable.
			Enumeration<JarEntry> entries = jarFile.entries();
			if (entries == null)
			{
				logger.warn("Error reading entries out of the manifest file");
				return false;
			}

			while (entries.hasMoreElements())
			{
				JarEntry entry = entries.nextElement();
				// directories do not need to be verified since they 
				// do not contain any data.
				if (entry.isDirectory()) continue;
				readFileToCreateCert(entry, buffer);
			}

			// ensure all entries have certificates and are valid
			entries = jarFile.entries();
			if (entries == null)
			{
				logger.warn("Error reading entries out of the manifest file");
				return false;
			}

			while (entries.hasMoreElements())
			{
				JarEntry entry = entries.nextElement();

				// directories do not need to be verified since they
				// do not contain any data.
				if (entry.isDirectory()) continue;
				Certificate[] certs = entry.getCertificates();

				if ((certs == null) || (certs.length == 0))
				{
					if (entry.getName().startsWith("META-INF") == false)
					{
						result = false;
					}
				}
				else
				{
					if (!checkCerts(certs))
					{
						result = false;
					}
				}

				readFileToCreateCert(entry, buffer);
			}
		}
		catch (IOException ex)
		{
			logger.warn("Error reading from the jarfile");
			return false;
		}

		logger.debug("End reading Manifest");
		return result;
	}

	/**
	 * Reads the entry to its end; the certificates of a jar entry are only
	 * available once its data has been read completely.
	 */
	private void readFileToCreateCert(JarEntry entry, byte[] buffer)
		throws IOException
	{
		InputStream is = null;
		try
		{
			is = jarFile.getInputStream(entry);
			while (is.read(buffer, 0, buffer.length) != -1);
		}
		finally
		{
			if (is != null)
			{
				try
				{
					is.close();
				}
				catch (IOException ex)
				{
					// don't care
				}
			}
		}
	}

	/**
	 * Loads the expected signing cert from the local file "4hm.cer".
	 */
	private boolean getCert()
	{
		logger.debug("Beginning reading of 4hm cert");

		FileInputStream is = null;
		try
		{
			CertificateFactory certFact = CertificateFactory.getInstance(CERT_X509);
			is = new FileInputStream("4hm.cer");

			cert = (X509Certificate) certFact.generateCertificate(is);
		}
		catch (FileNotFoundException e)
		{
			logger.warn("4hm cert not found");
			return false;
		}
		catch (CertificateException e) {
			logger.warn("Bad certificate");
			return false;
		}
		finally
		{
			if (is != null)
			{
				try
				{
					is.close();
				}
				catch (IOException ex)
				{
					// ignored
				}
			}
		}

		logger.debug("End reading 4hm cert");
		return true;
	}

	/**
	 * Compares the first cert of each chain in jarCerts to the expected cert.
	 * @param jarCerts the certificates of a jar entry
	 * @return true if one of the chains starts with the expected cert
	 */
	private boolean checkCerts(Certificate[] jarCerts)
	{
		logger.debug("Checking certificates");
		boolean result = false;
		int i = 0;
		X509Certificate[] chain;

		while ((chain = getCertChain(jarCerts, i)) != null)
		{
			if (chain[0].equals(cert))
			{
				logger.debug("Certificate valid");
				result = true;
				break;
			}

			i += chain.length;
		}

		if (result == false) logger.warn("Certificates Invalid");
		return result;
	}

	/**
	 * Returns the chain of certs starting at index, in which each cert is
	 * issued by the following one; null once index is past the end.
	 */
	private X509Certificate[] getCertChain(Certificate[] certs, int index)
	{
		if (index >= certs.length) return null;

		int lastIndex = index;
		X509Certificate rootCert;

		for (lastIndex = index; lastIndex < (certs.length - 1); lastIndex++)
		{
			rootCert = (X509Certificate) certs[lastIndex + 1];
			Principal subject = rootCert.getSubjectDN();

			X509Certificate currentCert = (X509Certificate) certs[lastIndex];
			Principal issuerDN = currentCert.getIssuerDN();

			if (!subject.equals(issuerDN)) break;
		}

		int len = lastIndex - index + 1;
		X509Certificate[] chain = new X509Certificate[len];

		for (int i = 0; i < len; i++)
		{
			chain[i] = (X509Certificate) certs[index + i];
		}

		return chain;
	}

	/**
	 * Verifies whether the jar is signed with the expected cert.
	 * @return true if valid
	 */
	public boolean verify()
	{
		boolean result = (getCert() && loadManifest());
		return result;
	}
}
