/*
 * STAND-IN for the portal, the server that activates the gateways, logs them in and carries their
 * messages. It can't be had here. This plain server speaks the portal side of what the gateway's
 * code sends: /fcp/activate, /fcp/init, /fcp/authenticate, /fcp/send, /fcp/receive (long poll, one
 * message per reply) and /fcp/getstatus, with a JSESSIONID session cookie. It answers the FCML
 * addressed to its own clients (services, controlpointmodel, rms, deactivate, deactivateTrig, router,
 * security @portal) from the records it holds: its data file (portal-data.xml), kept in memory. The
 * console under /portal/ shows the records (data), registers a gateway (gateway?serialNumber=..
 * &domain=..[&portal_hostname=..]), removes it from the portal (release?serialNumber=..), sends
 * an FCML message from the portal to the gateways it addresses (send) and answers the logos the
 * records name (logos/<file>, a small SVG image). A deactivateTrig from a gateway is answered with a
 * deactivate to router@<its domain>, auth the MD5 (hex) of the password the portal issued to it.
 *
 * Usage: java -jar portal-stub-1.0.0.jar <port> <data file>   (see start-portal.sh)
 */
package com.quanetra.stub.portal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class PortalStandIn implements HttpHandler {
	/**
	 * The records: &lt;portal&gt; holds &lt;gateways&gt; (one &lt;gateway serialNumber= domain=
	 * .../&gt; per gateway, with the messages it sent as children) and one element per portal
	 * client holding that client's objects.
	 */
	private final Document data;
	private final Element gateways;
	/** JSESSIONID -> the gateway record the session authenticated as (null until then) */
	private final Map sessions = new HashMap();
	/** domain -> messages waiting for that gateway's /fcp/receive */
	private final Map inboxes = new HashMap();
	private final SecureRandom random = new SecureRandom();
	private int nextSession, nextObject;

	public static void main(String[] args) throws Exception {
		// a request that does not come (e.g. an https hello) is dropped after 5 s, as a server does
		System.setProperty("sun.net.httpserver.maxReqTime", "5");
		HttpServer server = HttpServer.create(new InetSocketAddress(Integer.parseInt(args[0])), 50);
		server.createContext("/", new PortalStandIn(new File(args[1])));
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		System.out.println("Portal stand-in listening on port " + args[0]);
	}

	PortalStandIn(File file) throws Exception {
		data = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
		gateways = child(data.getDocumentElement(), "gateways");
	}

	public void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		String body = new String(read(ex.getRequestBody()), "UTF-8");
		String session = cookie(ex.getRequestHeaders().getFirst("Cookie"));
		int status = 200;
		String reply;
		try {
			synchronized (this) {
				if (!sessions.containsKey(session)) {
					session = "s" + (++nextSession) + Long.toHexString(random.nextLong());
					sessions.put(session, null);
					ex.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + session + "; Path=/");
				}
			}
			Element in = body.trim().length() > 0 ? DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new InputSource(new StringReader(body))).getDocumentElement() : null;
			if (path.equals("/fcp/receive"))
				reply = receive(session);
			else
				synchronized (this) {
					reply = answer(path, ex.getRequestURI().getRawQuery(), in, session,
							ex.getRequestHeaders().getFirst("Host"));
				}
		}
		catch (Exception e) {
			status = 400;
			reply = e.toString();
		}
		byte[] out = reply.getBytes("UTF-8");
		ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
		ex.getResponseBody().write(out);
		ex.close();
	}

	private String answer(String path, String query, Element in, String session, String host) throws Exception {
		Element gw = (Element) sessions.get(session);
		if (path.equals("/fcp/activate"))
			return activate(in, host);
		if (path.equals("/fcp/init"))
			return gw == null ? "<authenticate types=\"basic\"/>"
					: "<init type=\"gateway\" domain=\"" + gw.getAttribute("domain") + "\" name=\"pgw\"/>";
		if (path.equals("/fcp/authenticate"))
			return authenticate(in, session);
		if (path.equals("/fcp/send")) {
			if (gw == null)
				return "<authenticate/>";
			gw.appendChild(data.importNode(in, true));
			route(in, gw);
			return "";
		}
		if (path.equals("/fcp/getstatus")) {
			// one line: the gateway's status as the child of an fcml reply
			String sn = first(in).getAttribute("serial_number");
			gw = gateway("serialNumber", sn);
			return "<fcml from=\"getstatus@portal\" to=\"" + esc(in.getAttribute("from")) + "\"><getstatus serial_number=\""
					+ esc(sn) + "\" registered=\"" + (gw != null && gw.hasAttribute("domain")) + "\" activated=\""
					+ (gw != null && "true".equals(gw.getAttribute("activated"))) + "\" connected=\""
					+ (gw != null && sessions.containsValue(gw)) + "\"/></fcml>";
		}
		// the console
		Map q = new HashMap();
		String[] pairs = query == null ? new String[0] : query.split("&");
		for (int i = 0; i < pairs.length; i++)
			q.put(URLDecoder.decode(pairs[i].substring(0, pairs[i].indexOf('=')), "UTF-8"),
					URLDecoder.decode(pairs[i].substring(pairs[i].indexOf('=') + 1), "UTF-8"));
		if (path.equals("/portal/data"))
			return write(data.getDocumentElement(), "portal");
		if (path.startsWith("/portal/logos/"))
			return "<svg xmlns=\"http://www.w3.org/2000/svg\"><title>" + esc(path.substring(14)) + "</title></svg>";
		if (path.equals("/portal/gateway")) {
			gw = gateway("serialNumber", (String) q.get("serialNumber"));
			if (gw == null)
				gw = (Element) gateways.appendChild(data.createElement("gateway"));
			for (Iterator i = q.entrySet().iterator(); i.hasNext();) {
				Map.Entry e = (Map.Entry) i.next();
				gw.setAttribute((String) e.getKey(), (String) e.getValue());
			}
			return "";
		}
		if (path.equals("/portal/release")) {
			gw = gateway("serialNumber", (String) q.get("serialNumber"));
			gw.removeAttribute("domain");
			gw.removeAttribute("password");
			gw.removeAttribute("activated");
			for (Iterator i = sessions.entrySet().iterator(); i.hasNext();) {
				Map.Entry e = (Map.Entry) i.next();
				if (e.getValue() == gw)
					e.setValue(null);
			}
			return "";
		}
		if (path.equals("/portal/send")) {
			route(in, null);
			return "";
		}
		throw new IllegalArgumentException("No such page: " + path);
	}

	/** Activated when a user registered the serial number (a domain), maybe at another portal host. */
	private String activate(Element in, String host) {
		String key = in.hasAttribute("serialNumber") ? "serialNumber" : "mac";
		Element gw = gateway(key, in.getAttribute(key));
		if (gw == null) {
			// asked before anyone registered it: kept so the console shows it
			gw = (Element) gateways.appendChild(data.createElement("gateway"));
			gw.setAttribute(key, in.getAttribute(key));
		}
		if (!gw.hasAttribute("domain"))
			return "<activate activated=\"false\"/>";
		String portalHost = gw.getAttribute("portal_hostname");
		if (portalHost.length() > 0 && !portalHost.equals(host))
			return "<activate portal_hostname=\"" + esc(portalHost) + "\""
					+ (gw.hasAttribute("portal_ssl") ? " portal_ssl=\"" + esc(gw.getAttribute("portal_ssl")) + "\"" : "") + "/>";
		gw.setAttribute("password", Long.toHexString(random.nextLong()));
		gw.setAttribute("activated", "true");
		return "<activate activated=\"true\" domain=\"" + esc(gw.getAttribute("domain")) + "\" password=\""
				+ gw.getAttribute("password") + "\"/>";
	}

	private String authenticate(Element in, String session) {
		if (!"basic".equals(in.getAttribute("type")))
			return "<authenticate types=\"basic\"/>";
		Element gw = gateway("domain", in.getAttribute("username"));
		if (gw == null)
			return "<deactivate/>";
		if (!"true".equals(gw.getAttribute("activated")) || !gw.getAttribute("password").equals(in.getAttribute("password")))
			return "<authenticate authenticated=\"false\"/>";
		// one login per gateway: its older sessions end
		for (Iterator i = sessions.entrySet().iterator(); i.hasNext();) {
			Map.Entry e = (Map.Entry) i.next();
			if (e.getValue() == gw)
				e.setValue(null);
		}
		sessions.put(session, gw);
		return "<authenticate authenticated=\"true\"/>";
	}

	/** Waits up to 25 s for a message; a session that is not (or no longer) logged in must authenticate. */
	private String receive(String session) throws InterruptedException {
		for (int i = 0; i < 25; i++) {
			BlockingQueue inbox;
			synchronized (this) {
				Element gw = (Element) sessions.get(session);
				if (gw == null)
					return "<authenticate/>";
				inbox = inbox(gw.getAttribute("domain"));
			}
			String msg = (String) inbox.poll(1, TimeUnit.SECONDS);
			if (msg != null)
				return msg;
		}
		return "";
	}

	/**
	 * Hands a message to its recipients: the portal's own clients, and the gateways of the
	 * domains it names. A message without recipients from the console goes to every gateway.
	 */
	private void route(Element fcml, Element from) throws Exception {
		Set domains = new LinkedHashSet();
		String[] to = fcml.getAttribute("to").split(",");
		for (int i = 0; i < to.length; i++) {
			String t = to[i].trim();
			String domain = t.substring(t.indexOf('@') + 1);
			if (from != null && t.endsWith("@portal"))
				serve(t.substring(0, t.indexOf('@')), fcml, from);
			else if (!t.endsWith("@portal") && (t.length() > 0 || from == null))
				domains.add(domain);
		}
		for (Node n = gateways.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element && "true".equals(((Element) n).getAttribute("activated"))
					&& (domains.contains(((Element) n).getAttribute("domain")) || domains.contains("")))
				inbox(((Element) n).getAttribute("domain")).add(write(fcml, "fcml"));
	}

	/** A portal client's part: answers gets from its objects, keeps sets and news. */
	private void serve(String client, Element fcml, Element gw) throws Exception {
		String domain = gw.getAttribute("domain");
		Element store = client.equals("deactivate") || client.equals("deactivateTrig") || client.equals("router") ? null : child(data.getDocumentElement(), client);
		StringBuffer reply = new StringBuffer();
		for (Node n = fcml.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (!(n instanceof Element))
				continue;
			Element c = (Element) n;
			String[] id = c.getTagName().split("\\.");
			String method = id[id.length - 1], object = id.length > 1 ? id[id.length - 2] : null;
			if (client.equals("deactivate")) {
				// the gateway deactivated itself; it activates again while it stays registered
				gw.removeAttribute("password");
				gw.removeAttribute("activated");
			}
			else if (client.equals("router"))
				gw.setAttribute("state", method);
			else if (client.equals("deactivateTrig"))
				inbox(domain).add("<fcml from=\"deactivateTrig@portal\" to=\"router@" + esc(domain) + "\"><deactivate auth=\""
						+ String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(gw.getAttribute("password").getBytes()))) + "\"/></fcml>");
			else if (client.equals("security") && method.equals("getPolicy")) {
				for (Node p = store.getFirstChild(); p != null; p = p.getNextSibling())
					if (p instanceof Element && c.getAttribute("appId").equals(((Element) p).getAttribute("appId"))
							&& c.getAttribute("version").equals(((Element) p).getAttribute("version")))
						reply.append(write((Element) p, "policy"));
			}
			else if (method.equals("get")) {
				for (Node o = store.getFirstChild(); o != null; o = o.getNextSibling())
					if (o instanceof Element && (object == null || ((Element) o).getTagName().startsWith(object))
							&& (!((Element) o).hasAttribute("domain") || domain.equals(((Element) o).getAttribute("domain"))))
						reply.append(write((Element) o, ((Element) o).getTagName() + ".is_all"));
			}
			else if (method.equals("set") || method.equals("new")) {
				Element o = object == null ? null : child(store, object);
				if (method.equals("new")) {
					o = (Element) store.appendChild(data.createElement(object != null ? object : c.getAttribute("type") + (++nextObject)));
					o.setAttribute("domain", domain);
				}
				NamedNodeMap a = c.getAttributes();
				for (int i = 0; o != null && i < a.getLength(); i++)
					o.setAttribute(a.item(i).getNodeName(), a.item(i).getNodeValue());
			}
		}
		if (reply.length() == 0)
			return;
		String to = fcml.hasAttribute("reply_to") ? fcml.getAttribute("reply_to") : fcml.getAttribute("from");
		StringBuffer tracers = new StringBuffer();
		NamedNodeMap a = fcml.getAttributes();
		for (int i = 0; i < a.getLength(); i++)
			if (a.item(i).getNodeName().startsWith("_"))
				tracers.append(' ').append(a.item(i).getNodeName()).append("=\"").append(esc(a.item(i).getNodeValue())).append('"');
		inbox(domain).add("<fcml from=\"" + client + "@portal\" to=\"" + esc(to) + "\"" + tracers + ">" + reply + "</fcml>");
	}

	private Element gateway(String attribute, String value) {
		for (Node n = gateways.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element && value != null && value.length() > 0 && value.equals(((Element) n).getAttribute(attribute)))
				return (Element) n;
		return null;
	}

	private synchronized BlockingQueue inbox(String domain) {
		BlockingQueue q = (BlockingQueue) inboxes.get(domain);
		if (q == null)
			inboxes.put(domain, q = new LinkedBlockingQueue());
		return q;
	}

	/** The named child, made if missing. */
	private Element child(Element parent, String name) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element && ((Element) n).getTagName().equals(name))
				return (Element) n;
		return (Element) parent.appendChild(data.createElement(name));
	}

	private static Element first(Element e) {
		Node n = e.getFirstChild();
		while (!(n instanceof Element))
			n = n.getNextSibling();
		return (Element) n;
	}

	private static String write(Element e, String name) {
		StringBuffer s = new StringBuffer("<" + name);
		NamedNodeMap a = e.getAttributes();
		for (int i = 0; i < a.getLength(); i++)
			s.append(' ').append(a.item(i).getNodeName()).append("=\"").append(esc(a.item(i).getNodeValue())).append('"');
		StringBuffer inner = new StringBuffer();
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element)
				inner.append(write((Element) n, ((Element) n).getTagName()));
		return s + (inner.length() == 0 ? "/>" : ">" + inner + "</" + name + ">");
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
	}

	private static String cookie(String header) {
		int i = header == null ? -1 : header.indexOf("JSESSIONID=");
		if (i < 0)
			return null;
		int end = header.indexOf(';', i);
		return header.substring(i + 11, end < 0 ? header.length() : end);
	}

	private static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		for (int n; (n = in.read(b)) > 0;)
			out.write(b, 0, n);
		return out.toByteArray();
	}
}
