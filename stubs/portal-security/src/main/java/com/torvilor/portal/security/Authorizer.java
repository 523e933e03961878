/*
 * STAND-IN for the portal's security library, which is not part of this project and can't be
 * had here. Answers from the app roles of the PolicyDetail it was given.
 */
package com.torvilor.portal.security;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Authorizer
{
	private static PolicyDetail policy;

	public static void initializePolicy(PolicyDetail p)
	{
		policy = p;
	}

	/**
	 * @param user "appId@version"
	 * @param method the FCML method the app wants to use
	 * @return true if the app's role in the policy lists the method
	 */
	public static boolean authorize(String user, String method)
	{
		int at = user == null ? -1 : user.lastIndexOf('@');
		if (policy == null || at < 0)
			return false;
		Element role = policy.findAppRole(user.substring(0, at), user.substring(at + 1));
		if (role == null)
			return false;
		NodeList methods = role.getElementsByTagName("method");
		for (int i = 0; i < methods.getLength(); i++) {
			if (((Element) methods.item(i)).getAttribute("name").equals(method))
				return true;
		}
		return false;
	}
}
