package com.quanetra.commons;

public class ClientId
{
	private static final char AT = '@';
	
	private String domain = null;
	/** client id (unique name in a domain) */
	private String client = null;
	
	@Override
	public int hashCode()
	{
		// A missing part hashes as 0, as equals treats a null part as a value.
		return 31*(domain == null ? 0 : domain.hashCode())+(client == null ? 0 : client.hashCode());
	}

	@Override
	public boolean equals(Object o)
	{
		if (o == this) return true;
		if (! (o instanceof ClientId)) return false;
		
		ClientId other = (ClientId)o;
		String od = other.getDomain();
		String oc = other.getClient();

		if (domain == null && od != null) return false;
		if (domain != null && od == null) return false;
		if (domain != null && !domain.equals(od)) return false;

		if (client == null && oc != null) return false;
		if (client != null && oc == null) return false;
		if (client != null && !client.equals(oc)) return false;
				
		return true;
    }

	public String getDomain()
	{
		return domain;
	}

	public String getClient()
	{
		return client;
	}
	
	public String toString()
	{
		StringBuffer s = new StringBuffer();
		if (client != null) s.append(client);
		// The output is "client@domain", the same form the one-string constructor parses.
		if (domain != null) s.append(AT).append(domain);
		return s.toString();
	}

	public void setDomain(String domain)
	{
		this.domain = domain;
	}

	public ClientId(String idPlusDomain)
	{
		// "a@b" gives client a and domain b. "a" gives a client only, "@b" a domain only, and "a@"
		// a client only. A null argument throws.
		int at = idPlusDomain.indexOf(AT);
		if (at == -1)
		{
			this.client = idPlusDomain;
		}
		else
		{
			if (at > 0) this.client = idPlusDomain.substring(0, at);
			if (at < idPlusDomain.length()-1) this.domain = idPlusDomain.substring(at+1);
		}
	}
	
	public ClientId(String domain, String client)
	{
		this.domain = domain;
		this.client = client;
	}
}
