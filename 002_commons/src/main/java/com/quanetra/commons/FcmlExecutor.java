/*
 * Executes one incoming fcml message. process walks its children in order and dispatches each by
 * method. Children addressed to this system are treated as requests (get, set, new, delete,
 * search, subscribe and others); the rest are notifications (is, is_all, is_new, is_deleted).
 * Handlers add replies to a response Fcml and to a broadcast Fcml, each created on first use.
 * Callers collect these afterwards through getResponse and getBroadcastResponse. Also supplies the
 * built-in system objects, permission checks on the permissions attribute and where-clause queries
 * through ExpressionTree. The constructor accepts only Fcml messages.
 */
package com.quanetra.commons;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FcmlExecutor {

    public static final String SOFTWARE_VERSION = "fluid.core.version";
    public static final String BUILD_DATE = "fluid.core.build_date";
    public static final String BUILD_USER = "fluid.core.build_user";
    public static final String BUILD_MACHINE = "fluid.core.build_machine";

	public static final String ATTRIBUTE_FROM = "from";


	
	public static final String TAG_FCML = "fcml";

	public static final String ATTRIBUTE_TO = "to";
	public static final String ATTRIBUTE_REPLY_TO = "reply_to";

	public static final String FCML_TRUE = "true";
	public static final String FCML_FALSE = "false";

	public static final String TRACER_PREFIX = "_";
	/**
	 * Separator shared by destination lists, select lists and permission entries.
	 */
	public static final String TO_SEP = ",";




	public static final String ALL = "all";
	public static final String GET = "get";
	public static final String SET = "set";
	public static final String SNAPSHOT = "snapshot";
	public static final String SEARCH = "search";
	public static final String CREATE = "new";
	protected static final String DESTROY = "delete";
	protected static final String CLEAR = "clear";
	public static final String IS = "is";
	public static final String IS_ALL = "is_all";
	public static final String IS_NEW = "is_new";
	public static final String IS_DELETED = "is_deleted";
	public static final String ERROR = "error";
	public static final String SYSTEM_OBJECT_STATUS = "_status";
	public static final String SYSTEM_OBJECT_ABOUT = "_about";
	public static final String SYSTEM_OBJECT_TIME = "_time";
	protected static final String SYSTEM_OBJECT_CONFIG = "_config";

	protected static final String ATTRIBUTE_TYPE_SYSTEM = "system";
	public static final String ATTRIBUTE_DESCRIPTION = "description";
	public static final String ATTRIBUTE_VERSION = "version";
	public static final String ATTRIBUTE_FAULTS = "faults";
	public static final String ATTRIBUTE_TIME = "time";
	public static final String ATTRIBUTE_NOW = "now";

	public static final String WHERE = "where";
	protected static final String SELECT = "select";
	protected static final String SELECT_SEP = TO_SEP;
	public static final String ATTRIBUTE_TYPE = "type";
	/**
	 * Captured when the class loads; the status node reports uptime relative to it.
	 */
	private static final long STARTUP_TIME = System.currentTimeMillis();



	public static final String ATTRIBUTE_PERMISSIONS = "permissions";
	public static final String ATTRIBUTE_MODIFIED = "modified";
	public static final String ATTRIBUTE_CREATED_BY = "creator";
	public static final String ATTRIBUTE_CREATED = "created";
	public static final String ATTRIBUTE_NAME = "name";
	public static final String ATTRIBUTE_FRIENDLY_NAME = "friendly_name";


	public static final String SERIAL_NUMBER_GET = "_serial_number.get";
	public static final String SERIAL_NUMBER = "serial_number";

	public static final String SUBSCRIBE = "subscribe";
	public static final String UNSUBSCRIBE = "unsubscribe";

	/**
	 * The fcml node we are executing.
	 */
	protected Fcml fcmlNode;

	/**
	 * The response we build. It is only allocated once something is added.
	 */
	private Fcml response = null;

	/**
	 * The broadcast we build. It is only allocated once something is added.
	 */
	private Fcml broadcast = null;

	public static final String ATTRIBUTE_CODE = "code";
	public static final String SYSTEM_FAULTS = "system.faults";

	/**
	 * Maps an object name to a SystemObject that handleGet consults when the name is none of the
	 * built-in ones.
	 */
	protected HashMap systemObjects = new HashMap();
	
	/**
	 * Returns true once a matching system object was added to the response. False leaves the
	 * object to the caller. initResponse runs first, so a response exists even when false is
	 * returned.
	 */
	protected boolean handleGet(ClientId from, FluidObject getNode) {
		String object;
		SystemObject systemObject;

		initResponse(from);

		object = getNode.getId().getObject();
		if (object == null) {
			// not a system object; left to the caller
			return false;
		} else if (object.equals(SYSTEM_OBJECT_STATUS))
			addToResponse(from, getStatusNode(from));
		else if (object.equals(SYSTEM_OBJECT_ABOUT))
			addToResponse(from, getAboutNode(from));
		else if (object.equals(SYSTEM_OBJECT_TIME))
			addToResponse(from, getTimeNode(from));
		else if (object.equals(SYSTEM_OBJECT_CONFIG)) {
			// Routed through handleConfig so subclasses can add their own configuration handling.
			handleConfig(from, getNode);
		}
		else {
			systemObject = (SystemObject) systemObjects.get(object);
			if (systemObject != null) {
				addToResponse(from, systemObject.getNode(from));
			} else {
				return false;
			}
		}
		// got the matching method.
		return true;
	}
	
	protected void handleConfig(ClientId from, FluidObject getNode) {
		addToResponse(from, getConfigNode(from));
	}

	protected void handleSnapshot(ClientId from, FluidObject node) {
		// By default every snapshot is answered with error code 1 carrying the request node.
		addErrorToResponse(from, 1, node);
	}

	/**
	 * These handler hooks do nothing here; process calls them, and subclasses override the ones
	 * they support.
	 */
	protected void handleIs(FluidObject node) {
	}

	protected void handleIsAll(FluidObject node) {
	}

	protected void handleIsNew(FluidObject node) {
	}

	protected void handleIsDeleted(FluidObject node) {

	}

	protected void handleSet(FluidObject node) {
	}

	protected void handleClear(FluidObject node) {
	}

	protected void handleCreate(FluidObject node) {

	}

	protected void handleDestroy(FluidObject node) {
	}
	
	protected void handleSearch(ClientId from, FluidObject node) {
	}

	protected Set query(String where, ClientId from, Map hash) throws IOException {
		// Queries the map's values only; keys play no part.
		return query(where, from, hash.values());
	}
	
	protected Set query(String where, ClientId from, Collection list) throws IOException {
		ExpressionTreeNode tree;
		// The where clause is parsed once and walked against each object. The loop holds the
		// collection's monitor, and every element must be a FluidObject. An object matches when
		// walk returns true for it.
		tree = new ExpressionTree(where, from, null, null);
		FluidObject node;
		Set matches = new HashSet();

		synchronized (list) {
			Iterator it = list.iterator();
			while (it.hasNext()) {
				node = (FluidObject) it.next();
				if (tree.walk(node))
					matches.add(node);
			}
		}

		return matches;
	}

	protected boolean handleCustom(FluidObject node) {
		// Returns true when the child was consumed; the default consumes nothing.
		return false;
	}

	public static String getFcmlBoolean(boolean input) {
		return (input) ? FCML_TRUE : FCML_FALSE;
	}

	public static boolean getFcmlBoolean(String input) {
		// Anything but exactly "true", null included, reads as false.
		return FCML_TRUE.equals(input);
	}

	protected Fcml getResponseNode(ClientId from) {
		// Addresses the reply to reply_to, or to from when reply_to is absent.
		return getResponseNode(getReplyTo(), from);
	}

	protected Fcml getResponseNode(ClientId to, ClientId from) {
		// A null to or from leaves that attribute unset. The tracers of the incoming message are
		// copied so the reply carries them back.
		Fcml fcml = new Fcml();

		if (to != null)
			fcml.setTo(to);

		if (from != null)
			fcml.setFrom(from);

		fcml.setTracers(fcmlNode);

		return fcml;
	}

	protected Fcml getBroadcastNode(ClientId from) {
		// A broadcast is a response with no to attribute.
		return getResponseNode(null, from);
	}

	private ClientId getClientAttribute(String attribute) {
		ClientId client = null;
		String value = fcmlNode.getAttributeValue(attribute);

		if (value != null)
			client = new ClientId(value.trim());

		return client;
	}

	public ClientId getFrom() {
		return getClientAttribute(FcmlExecutor.ATTRIBUTE_FROM);
	}

	public String getPermissions(FluidObject fo) {
		// Without a permissions attribute, the default "c:all=rw" grants everyone read and write.
		if (fo.getAttributeValue(FcmlExecutor.ATTRIBUTE_PERMISSIONS) != null)
			return fo.getAttributeValue(FcmlExecutor.ATTRIBUTE_PERMISSIONS).trim();
		else
			return "c:all=rw";
	}

	private boolean hasPermission(FluidObject fo, char permission) {
		String fo_owner = null;
		// Entries are checked in order, and any one that names all or the sender's client and
		// contains the right grants it. Example: "c:all=r,c:svc1=rw" checked for 'w' by client
		// svc1 fails on the first entry and passes on the second. An entry without "=" counts as
		// rw.
		String fo_perm = getPermissions(fo);
		String rights;

		if (fo_perm != null) {
			// a comma list of c:name=rights entries, as FcmlVns reads it; any entry may grant
			String[] entries = IOUtils.splitString(fo_perm, TO_SEP);
			for (int i = 0; i < entries.length; i++) {
				String[] entry = IOUtils.splitString(IOUtils.splitString(entries[i], ":")[1], "=");
				fo_owner = entry[0];
				rights = (entry.length > 1) ? entry[1] : "rw";

				if (((fo_owner.equals(ALL) == true)
						|| (fo_owner.equals(getFrom().getClient()) == true))
						&& (rights.indexOf(permission) != -1))
					return true;
			}
		}

		return false;
	}

	public boolean canRead(FluidObject fo) {
		return hasPermission(fo, 'r');
	}

	public boolean canWrite(FluidObject fo) {
		return hasPermission(fo, 'w');
	}

	public ClientId getReplyTo() {
		ClientId replyTo;

		// Falls back to from when no reply_to is present.
		replyTo = getClientAttribute(FcmlExecutor.ATTRIBUTE_REPLY_TO);

		if (replyTo == null) {
			replyTo = getFrom();
		}

		return replyTo;
	}

	private ClientId[] parseDestinations(String destinations) {
		ClientId[] to = null;

		if (destinations != null) {
			// "a@d1, b" yields two client ids, each trimmed.
			String[] tos = IOUtils.splitString(destinations, FcmlExecutor.SELECT_SEP);
			to = new ClientId[tos.length];
			for (int i = 0; i < tos.length; i++) {
				to[i] = new ClientId(tos[i].trim());
			}
		}

		return to;
	}

	public ClientId[] getTo() {
		ClientId[] to = null;
		String destinations = fcmlNode.getAttributeValue(FcmlExecutor.ATTRIBUTE_TO);

		if (destinations != null) {
			to = parseDestinations(destinations);
		}

		return to;
	}

	public boolean isToMe(ClientId myClientId) {
		// A destination matches when its client equals ours and it has no domain or our domain.
		// For example, "x" matches client x in any domain.
		ClientId[] to = getTo();
		ClientId test;

		if (to != null) {
			for (int i = 0; i < to.length; i++) {
				test = to[i];
				if (((test.getDomain() == null) || (test.getDomain()
						.equals(myClientId.getDomain())))
						&& ((test.getClient() != null) && (test
								.getClient()
								.equals(myClientId.getClient()))))
					return true;
			}
		}

		return false;
	}

	public FluidObject getChild(int num) {
		// Bounds are checked against the fcml node's current child count.
		if ((num < 0) || (num >= fcmlNode.getNumChildren())) {
			throw new IndexOutOfBoundsException("Cannot return child " + num
					+ " - " + fcmlNode.getNumChildren() + " children.");
		} else {
			return (FluidObject) fcmlNode.getChildByIndex(num);
		}
	}
	
	public int getNumChildren() {
		return fcmlNode.getNumChildren();
	}
	
	public void process(ClientId system) {
		FluidObject child;
		List children = fcmlNode.getChildren();
		MethodId childId;
		String method;
		String to;
		
		// Children are handled strictly in document order, so earlier ones can shape the response
		// before later ones are added.
		for (int i = 0; i < children.size(); i++) {
			child = (FluidObject) children.get(i);
			childId = child.getId();
			method = childId.getMethod();
			
			 // isForMe separates requests this system must serve from notifications about other
			 // systems' objects.
			 if (childId.isForMe(system)) {
				if (FcmlExecutor.GET.equals(method)) {
					handleGet(system, child);
				} else if (FcmlExecutor.SET.equals(method)) {
					handleSet(child);
				} else if (FcmlExecutor.SNAPSHOT.equals(method)) {
					handleSnapshot(system, child);
				} else if (FcmlExecutor.CLEAR.equals(method)) {
					handleClear(child);
				} else if (FcmlExecutor.CREATE.equals(method)) {
					handleCreate(child);
				} else if (FcmlExecutor.DESTROY.equals(method)) {
					handleDestroy(child);
				} else if (FcmlExecutor.SEARCH.equals(method)) {
					handleSearch(system, child);
				} else if (FcmlExecutor.ERROR.equals(method)) {
					// errors are not handled here
				} else if (FcmlExecutor.SUBSCRIBE.equals(method) && child.getAttributeValue("types") == null) {
					handleSubscribe(fcmlNode.getFrom(),child);
				} else if (FcmlExecutor.UNSUBSCRIBE.equals(method) && child.getAttributeValue("types") == null) {
					handleUnsubscribe(fcmlNode.getFrom());
				} else if (handleCustom(child)) {
					// handled as a custom command; the next child follows
					continue;
				}
			} else {
				if (FcmlExecutor.IS.equals(method)) {
					handleIs(child);
				} else if (FcmlExecutor.IS_ALL.equals(method)) {
					handleIsAll(child);
				} else if (FcmlExecutor.IS_NEW.equals(method)) {
					handleIsNew(child);
				} else if (FcmlExecutor.IS_DELETED.equals(method)) {
					handleIsDeleted(child);
				} else {
					// non-broadcast messages addressed to this client go to the custom handler
					to = fcmlNode.getTo();
					// For an unrecognised notification, the part of to before the first '@' must
					// equal this system's client, so "core@home" matches client core.
					if (!fcmlNode.isBroadcast() && ((to != null)
							&& (to.split("@")[0].equals(system.getClient())))) {
						handleCustom(child);
					}
				}
			}	
		}
	}

	/****************************************************************************************************
	/ RESPONSE DATA
	/***************************************************************************************************/

	private void initResponse(ClientId sender) {
		// The first sender fixes the response's from; later calls reuse the same node.
		if (response == null) {
			response = getResponseNode(sender);
		}
	}

	public Fcml getResponse() {
		// Hands the response out and clears it, so a second call returns null until something new
		// is added. A response with no children is still returned when it carries tracers.
		Fcml response = this.response;
		this.response = null;

		if ((response == null) || (response.getNumChildren() == 0)
				&& (response.getTracerNames().length == 0)) {
			return null;
		} else {
			return response;
		}
	}

	public Fcml getBroadcastResponse() {
		// The broadcast is returned without being cleared.
		return broadcast;
	}

	private void addToResponse(ClientId sender, FluidObject child,
			String[] attributes, FluidObject tracers) {
		initResponse(sender);

		FluidObject node = child.cloneWithSelectedAttributes(attributes);

		// Null attributes means a full copy answered as is_all; a selection is answered as is.
		if (attributes == null)
			node.getId().setMethod(FcmlExecutor.IS_ALL);
		else
			node.getId().setMethod(FcmlExecutor.IS);

		node.setTracers(tracers);

		response.addChild(node);
	}

	protected void addToResponse(ClientId sender, FluidObject child) {
		if (child == null)
			return;

		initResponse(sender);

		// The copy drops tracers; the method is left as it was.
		FluidObject node = child.cloneWithNoTracers();
		response.addChild(node);
	}

	protected void addToResponse(ClientId sender, FluidObject child, FluidObject tracers) {
		if (child == null) return;

		initResponse(sender);
		// A full copy with the given tracers in place of its own; the method is left unchanged.
		FluidObject node = child.cloneWithSelectedAttributes(null);
		node.setTracers(tracers);

		response.addChild(node);
	}

	protected void addToBroadcast(ClientId sender, String destination, FluidObject child) {
		// Created on first use. Each child is appended as a copy made by clone with the given
		// destination, which may be null.
		if (broadcast == null) {
			broadcast = getBroadcastNode(sender);
		}

		FluidObject node = child.clone(destination);
		broadcast.addChild(node);
	}

	protected void addToBroadcast(ClientId sender, FluidObject child) {
		addToBroadcast(sender, null, child);
	}

	protected void applySelectAndRespond(ClientId sender, String select, FluidObject node, FluidObject tracers) {
		String[] selectAttributes = null;

		// "name,time" selects those two attributes with method is; a null select returns all of
		// them as is_all.
		if (select != null) {
			selectAttributes = IOUtils.splitString(select, SELECT_SEP);
		}

		addToResponse(sender, node, selectAttributes, tracers);
	}

	/****************************************************************************************************
	/ SPAWN SUPPORT METHODS
	/***************************************************************************************************/

	protected static void makeSystemNodeType(XmlNode node) {
		// Marks the node as a system object through type=system.
		node.putAttribute(ATTRIBUTE_TYPE, ATTRIBUTE_TYPE_SYSTEM);
	}

	protected static FluidObject getAboutNode(ClientId id) {
		FluidObject node = new FluidObject(new ObjectId(id, FcmlExecutor.SYSTEM_OBJECT_ABOUT));
		makeSystemNodeType(node);
		node.putAttribute(FcmlExecutor.ATTRIBUTE_FRIENDLY_NAME, "About");

        node.putAttribute("package", "fluid-core");
        // Version and build details are read from system properties on each call.
        node.putAttribute("version", System.getProperty(FcmlExecutor.SOFTWARE_VERSION));
        node.putAttribute("description", "FLUID Core");
        node.putAttribute("legal", "Copyright 2011 Example Corp.");
        node.putAttribute("build_date", System.getProperty(FcmlExecutor.BUILD_DATE));
        node.putAttribute("build_machine", System.getProperty(FcmlExecutor.BUILD_MACHINE));
        node.putAttribute("build_user", System.getProperty(FcmlExecutor.BUILD_USER));

		return node;
	}

	protected FluidObject getStatusNode(ClientId id) {
		FluidObject node = new FluidObject(new ObjectId(id, FcmlExecutor.SYSTEM_OBJECT_STATUS));
		makeSystemNodeType(node);
		node.putAttribute(FcmlExecutor.ATTRIBUTE_FRIENDLY_NAME, "Status");
		putTimeAtributeToNow(node);
		// Uptime is in whole seconds: 90500 ms since class load reports 90.
		node.putAttribute("uptime", Long.toString((System.currentTimeMillis() - STARTUP_TIME) / 1000));

		node.putAttribute(FcmlExecutor.ATTRIBUTE_FAULTS, System.getProperty(SYSTEM_FAULTS));
		node.putAttribute("rx_messages", "");
		node.putAttribute("tx_messages", "");
		node.putAttribute("rx_errors", "");
		node.putAttribute("tx_errors", "");

		return node;
	}

	protected static FluidObject getTimeNode(ClientId id) {
		FluidObject node = new FluidObject(new ObjectId(id, FcmlExecutor.SYSTEM_OBJECT_TIME));
		makeSystemNodeType(node);
		node.putAttribute(FcmlExecutor.ATTRIBUTE_FRIENDLY_NAME, "Time");
		// Milliseconds since the epoch, taken when the node is built.
		node.putAttribute(FcmlExecutor.ATTRIBUTE_NOW, Long.toString(System.currentTimeMillis()));
		
		return node;
	}
	
	protected FluidObject getConfigNode(ClientId id) {
		// Carries only its type here; handleConfig overrides can supply content.
		FluidObject node = new FluidObject(new ObjectId(id, FcmlExecutor.SYSTEM_OBJECT_CONFIG));
		makeSystemNodeType(node);
		
		return node;
	}
	

    private static void putTimeAtributeToNow(XmlNode node) {
        node.putAttribute(ATTRIBUTE_TIME, Long.toString(System.currentTimeMillis()));
    }
    
	/**
	 * A named system object served by handleGet through systemObjects under its key. getNode
	 * builds the reply, and spawnObject gives the base node with type and friendly name. setNode
	 * refuses changes by default.
	 */
	protected abstract class SystemObject {
		private final String key;
		private final String friendlyName;

		public SystemObject(String key, String friendlyName) {
			this.key = key;
			this.friendlyName = friendlyName;
		}

		public final String getKey() {
			return this.key;
		}

		public final String getFriendlyName() {
			return this.friendlyName;
		}

		protected FluidObject spawnObject(ClientId from) {
			FluidObject node = new FluidObject(new ObjectId(from, getKey()));
			makeSystemNodeType(node);
			node.putAttribute(FcmlExecutor.ATTRIBUTE_FRIENDLY_NAME, getFriendlyName());
			return node;
		}

		public abstract FluidObject getNode(ClientId from);

		public boolean setNode(FluidObject node) {
			return false;
		}
	}

	protected void addErrorToResponse(ClientId sender, int code, FluidObject offendingNode) {
		// The offending node, when given, travels as a child of the error node, which is then
		// added without tracers.
		FluidObject error = new ErrorNode(code);

		if (offendingNode != null)
			error.addChild(offendingNode);

		addToResponse(sender, error);
	}

	public FcmlExecutor(Message message) throws IOException {
		// Only Fcml messages are accepted; anything else fails with an IOException.
		if (!(message instanceof Fcml))
			throw new IOException();

		this.fcmlNode = (Fcml) message;

	}

	private void handleSubscribe(String sender, FluidObject child) {
		// path has the form client.object[...@key=type@attribute@...]
		Subscriber subscriber = new Subscriber();
		subscriber.setFrom(sender);
		String pathAttribute = child.getAttributeValue("path");
		subscriber.setClient(pathAttribute.substring(0, pathAttribute.indexOf(".")));
		subscriber.setObject(pathAttribute.substring(pathAttribute.indexOf(".")+1,pathAttribute.indexOf("[")));
		
	   	 String subscriberString = pathAttribute.substring(pathAttribute.indexOf("[")+1,pathAttribute.indexOf("]"));
			String[] subscriberValues = subscriberString.split("@");
			subscriber.setType(subscriberValues[1].split("=")[1].trim());
			ArrayList nodeValues = new ArrayList();
	        for (int i=2 ; i < subscriberValues.length; i++)	
	        	nodeValues.add(subscriberValues[i]);
	    	
		
				
				if (nodeValues.size()>0 && subscriberValues.length>2) {
					subscriber.setAttributes(nodeValues);
				}
			
			try {
				Subscribe.getInstance().addSubscriber(subscriber);
			} catch (Exception e) {
				e.printStackTrace();
				System.out.println(e.getMessage());
			}
		
	}
	
	protected void handleUnsubscribe(String sender) {
			try {
				// Drops every subscription held for the sender; failures are printed and
				// swallowed.
				Subscribe.getInstance().removeAllSubrciptionForActiveClient(sender);
			} catch (Exception e) {
				e.printStackTrace();
				System.out.println(e.getMessage());
			}
		
	}
}
