/*
 * STAND-IN for the portal's security library, which is not part of this project and can't be
 * had here. It keeps a policy document of app roles in a file:
 *   <policy><app_role app_id="A" version="V"><method name="M"/>...</app_role>...</policy>
 * Only the members the gateway calls are here.
 */
package com.torvilor.portal.security;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class PolicyDetail
{
	private static PolicyDetail instance;

	private Document policy;

	private PolicyDetail(String file) throws Exception
	{
		File f = file == null ? null : new File(file);
		if (f != null && f.exists())
			policy = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(f);
		else {
			policy = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			policy.appendChild(policy.createElement("policy"));
		}
	}

	public static synchronized PolicyDetail getInstance()
	{
		return getInstance(null);
	}

	/** The one policy, loaded from the file the first time it is asked for. */
	public static synchronized PolicyDetail getInstance(String file)
	{
		if (instance == null) {
			try {
				instance = new PolicyDetail(file);
			}
			catch (Exception e) {
				throw new IllegalStateException("Cannot read policy " + file + ": " + e.getMessage());
			}
		}
		return instance;
	}

	/** Adds the app role that is the root of the given document, replacing one of the same app and version. */
	public synchronized void addAppRoleToPolicy(Document role)
	{
		Element e = role.getDocumentElement();
		removeAppRoleFromPolicy(e.getAttribute("app_id"), e.getAttribute("version"));
		policy.getDocumentElement().appendChild(policy.importNode(e, true));
	}

	public synchronized void removeAppRoleFromPolicy(String appId, String version)
	{
		Element role = findAppRole(appId, version);
		if (role != null)
			policy.getDocumentElement().removeChild(role);
	}

	public synchronized void savePolicyToFile(String file) throws Exception
	{
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(policy), new StreamResult(new File(file)));
	}

	synchronized Element findAppRole(String appId, String version)
	{
		NodeList roles = policy.getDocumentElement().getElementsByTagName("app_role");
		for (int i = 0; i < roles.getLength(); i++) {
			Element role = (Element) roles.item(i);
			if (role.getAttribute("app_id").equals(appId) && role.getAttribute("version").equals(version))
				return role;
		}
		return null;
	}
}
