package com.quanetra.vns;

import com.quanetra.commons.ClientId;
import com.quanetra.commons.ClientPipe;
import com.quanetra.commons.Fcml;
import com.quanetra.commons.FcmlExecutor;
import com.quanetra.commons.FluidObject;
import com.quanetra.commons.FluidSearchObject;
import com.quanetra.commons.IOUtils;
import com.quanetra.commons.IdManager;
import com.quanetra.commons.Message;
import com.quanetra.commons.MethodId;
import com.quanetra.commons.ObjectId;
import com.quanetra.commons.XmlNode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

class FcmlVns extends FcmlExecutor {
	
	private static final String METHOD_SET_CONTENTS = "set_contents";
	private static final String ALL = "all";
	
	private VnsDatabase db;
	private ClientId myId;
	private ClientPipe pipe;

	/////////////////////////////////////////////
	//  static helper functions
	/////////////////////////////////////////////
	
	public static void updateModifiedTime(XmlNode node) {
		node.putAttribute("modified", Long.toString(System.currentTimeMillis()));
	}
	static boolean isVnsReadOnlyAttribute(String name) {
		return "created".equals(name) || "modified".equals(name) || "creator".equals(name);
	}
	
	/**
	 * create the object if possible, adding it to the store and setting its created, modified times and creator
	 */
	public void handleCreate(FluidObject object) {
		
		// use a fully qualified object id, if one is given
		ObjectId objectId = (object.getId().getObject() == null ? null : object.getId().getObjectId());
		makeFullyQualifiedId(objectId);
		
		try {
			// ensure type is specified
			String type = object.getAttributeValue("type");
			if (type == null) {
				addErrorToResponse(myId, 3, object);
				return;
			}
			
			// use this id if it is free
			ObjectId newObjectId = IdManager.getInstance().validateId(myId, objectId, VirtualNodeService.ID_PREFIX);
			FluidObject node = object.clone("is");
			node.setId(new MethodId(newObjectId, "is"));
			node.putAttribute("creator", getFrom().toString());
			node.putAttribute("created", Long.toString(System.currentTimeMillis()));
			FcmlVns.updateModifiedTime(node);
			db.put(node);
			
			// broadcast new node
			checkPermissionsForResponse("is_new", node);
		} catch (IOException ex) {
			addErrorToResponse(myId, 4, object);
		}
	}
	
	private void makeFullyQualifiedId(ObjectId id) {
		if (id != null && id.getClientId() == null) {
			id.setClientId(myId);
		} else if (id != null && id.getDomain() == null) {
			id.setClientId(new ClientId(myId.getDomain(), id.getClient()));
		}
	}
	
	private String parseReadPermissions(String s) {
		// no permissions means readable by all
		if (s == null) return ALL;

		// get all the client names which are readers
		String[] clients = IOUtils.splitString(s, ",");
		if (clients == null || clients.length == 0) return ALL;
		StringBuffer buf = new StringBuffer();
		boolean first = true;
		for (int i = 0; i < clients.length; i++) {
			if (clients[i].startsWith("c:")) {
				int n = clients[i].indexOf("=");
				if (n == -1 || clients[i].indexOf('r', n) == -1) continue;
				if (!first) {
					buf.append(',');
				}
				String name = clients[i].substring(2, n);
				if (ALL.equals(name)) {
					return ALL;
				}
				buf.append(name);
				first = false;
			}
		}
		return buf.toString();
	}
	
	public void checkPermissionsForResponse(FluidObject object, boolean changes) {

		// check permissions of object
		String readableClients = parseReadPermissions(object.getAttributeValue("permissions"));
		if (readableClients == null || readableClients.equals(ALL)) {
			if (changes) {
				// broadcast just the changes, with the node's type for its subscribers
				FluidObject changeObject = object.getChangedObject();
				if (changeObject != null) {
					changeObject.putAttribute("type", object.getAttributeValue("type"));
					addToBroadcast(myId, "is", changeObject);
				}
			} else {
				// broadcast the whole node
				addToBroadcast(myId, "is_all", object);
			}
		} else {
			// send to readable clients only
			FluidObject changeObject = (changes ? object.getChangedObject() : object);
			if (changeObject == null) {
				return;
			}
			changeObject.putAttribute("type", object.getAttributeValue("type"));
			Fcml vnsStatusMessage = new Fcml();
			vnsStatusMessage.setTo(readableClients);
			vnsStatusMessage.setFrom(pipe.getId());
			vnsStatusMessage.setTracers(this.fcmlNode);
			vnsStatusMessage.addChild(changeObject);
			if (changes) {
				changeObject.getId().setMethod("is");
			} else {
				changeObject.getId().setMethod("is_all");
			}
			pipe.sendMessage(vnsStatusMessage);
		}
	}
	
	/**
	 * check the permissions of object and add object to the broadcast response which goes to all clients if permissions are null
	 * or otherwise just the specified readers
	 */
	public void checkPermissionsForResponse(String method, FluidObject object) {

		// check permissions of object
		String readableClients = parseReadPermissions(object.getAttributeValue("permissions"));
		if (readableClients == null || readableClients.equals(ALL)) {
			// add the object to broadcast response
			addToBroadcast(myId, method, object);
		} else {
			// send to readable clients only
			Fcml vnsStatusMessage = new Fcml();
			vnsStatusMessage.setTo(readableClients);
			vnsStatusMessage.setFrom(pipe.getId());
			vnsStatusMessage.setTracers(this.fcmlNode);
			vnsStatusMessage.addChild(object);
			object.getId().setMethod(method);
			pipe.sendMessage(vnsStatusMessage);
		}
	}

	public void handleDestroy(FluidObject object) {
		
		// ensure id specified
		ObjectId id = object.getId().getObjectId();
		if (id != null) {
			
			// check if delete attributes or elements is specified by name
			String attributeNames = object.getAttributeValue("attributes");
			String elementNames = object.getAttributeValue("elements");

			if (attributeNames != null || elementNames != null) {
				
				// delete attribute and elements by name
				FluidObject node = db.getNode(id);
				if (node == null) {
					return;
				}
				// check permission to update
				if (!canWrite(node)) {
					addErrorToResponse(myId, 22, object);
					return;
				}
				String deletedAttributes = "";
				String deletedElements = "";
				if (attributeNames != null) {
					String[] names = IOUtils.splitString(attributeNames, ",");
					for (int i = 0; i < names.length; i++) {
						if (node.deleteAttribute(names[i])) {
							deletedAttributes += names[i] + ',';
						}
					}
				}
				if (elementNames != null) {
					String[] names = IOUtils.splitString(elementNames, ",");
					for (int i = 0; i < names.length; i++) {
						if (node.deleteChildById(names[i])) {
							deletedElements += names[i] + ',';
						}
					}
				}
				
				if (deletedAttributes.length() > 0 || deletedElements.length() > 0) {
					// saved, and announced by the node's own id to its readers, as a whole delete is
					FcmlVns.updateModifiedTime(node);
					db.put(node);
					FluidObject nodeAfterDelete = new FluidObject(new MethodId(node.getId().getObjectId(), "is_deleted"));
					nodeAfterDelete.putAttribute("permissions", node.getAttributeValue("permissions"));
					if (deletedAttributes.length() > 0) {
						nodeAfterDelete.putAttribute("attributes", deletedAttributes.substring(0, deletedAttributes.length() - 1));
					}
					if (deletedElements.length() > 0) {
						nodeAfterDelete.putAttribute("elements", deletedElements.substring(0, deletedElements.length() - 1));
					}
					checkPermissionsForResponse("is_deleted", nodeAfterDelete);
				}
			} else {
				// check permission to destroy
				FluidObject existing = db.getNode(id);
				if (existing != null && !canWrite(existing)) {
					addErrorToResponse(myId, 22, object);
					return;
				}
				try {
					FluidObject node = db.destroy(id);
					if (node != null) {
						checkPermissionsForResponse("is_deleted", node);
					} else {
						addErrorToResponse(myId, 1, object);
					}
				} catch (IOException ex) {
					addErrorToResponse(myId, 2, object);
				}
			}
		} else {
			addErrorToResponse(myId, 7, object);
		}
	}
	
	public void handleClear(FluidObject object) {
		// execute destroy command for each object in where
		String where = object.getAttributeValue("where");
		try {
			Set<FluidObject> results = db.query(where);
			if (results != null) {
				for (FluidObject node : results) {
					handleDestroy(node);
				}
			}
		} catch (IOException ex) {
			addErrorToResponse(myId, 5, object);
		}
	}
	
	private void handleGetAll(FluidObject object) {
		
		// get list of nodes
		String where = object.getAttributeValue("where");
		String select = object.getAttributeValue("select");
		try {
			Set<FluidObject> results = db.query(where);
			if (results != null) {
				for (FluidObject node : results) {
					if (canRead(node)) {
						applySelectAndRespond(myId, select, node, object);
					}
				}
			}
		} catch (IOException ex) {
			addErrorToResponse(myId, 5, object);
		}
	}
	
	@Override
	public boolean handleGet(ClientId from, FluidObject object) {
		if (super.handleGet(from, object)) {
			return true;
		}
		
		// check if this is a get all
		MethodId id = object.getId();
		if (id == null || id.getObject() == null) {
			handleGetAll(object);
			return true;
		}
		
		// get the named node
		FluidObject node = db.getNode(id.getObjectId());
		if (node != null) {
			if (canRead(node)) {
				applySelectAndRespond(from, object.getAttributeValue("select"), node, object);
			} else {
				addErrorToResponse(from, 21, object);
			}
		} else {
			addErrorToResponse(from, 1, object);
		}

		return true;
	}
	
	public void handleSearch(ClientId from, FluidObject object) {
	
		// ensure there's no id specified
		if (object.getId().getObject() != null) {
			return;
		}
		try {
			// get the specified options
			String path = object.getAttributeValue("path");
			String limit = object.getAttributeValue("limit");
			String orderBy = object.getAttributeValue("order");
			String resultId = object.getAttributeValue("result");
			String startIndex = object.getAttributeValue("start");
			
			// ensure all necessary options have been specified
			if (limit == null || orderBy == null || path == null || resultId == null) {
				return;
			}

			// ensure resultId is a validated object Id, otherwise using the suggested one
			ObjectId id = new ObjectId(pipe.getId(), resultId);
			ObjectId validatedId = IdManager.getInstance().validateId(from, id, VirtualNodeService.ID_PREFIX);
			
			// get the requested limit of objects to return
			int lim = 10;
			try {
				lim = Integer.parseInt(limit);
			} catch(NumberFormatException e) {
			}
			
			// find object for each of type, sort by, and limit
			ArrayList<FluidObject> results = new ArrayList<FluidObject>();
			path = IOUtils.replaceString(path, "&apos;", "'");
			int c = path.indexOf("[@");
			String query = "";
			if (c != -1) {
				String type = path.substring(0, c);
				String selector = path.substring(c + 2);
				selector = IOUtils.replaceString(selector, "]", "");
				if  (selector.indexOf("!=") < 0 && selector.indexOf("=") >= 0) {
					selector = IOUtils.replaceString(selector, "=", "==");
				}
				query = "type=='" + type + "' and " + selector;
			} else {
				// just use type
				query = "type=='" + path + "'";
			}
			results.addAll(db.query(query));
			
			int start = 0;
			if (startIndex != null) {
				try {
					start = Integer.parseInt(startIndex);
					if (start > 0) {
						// user bases index on 1
						start--;
					}
				} catch(NumberFormatException e) {
				}
			}
			
			// create search object and add to list
			FluidSearchObject searchObj = new FluidSearchObject(new MethodId(validatedId, "is_new"),
					path, orderBy, start, lim, getFrom().toString(), results);
			db.addSearchObject(searchObj);
			addToResponse(from, searchObj);
			
		} catch (IOException e) {
		}
	}

	public void handleSet(FluidObject object) {
		// check if id is specified
		if (object.getId().getObject() == null) {
			// if no id, try to get a list of named objects
			Iterator it = object.getChildren().iterator();
			while (it.hasNext()) {
				FluidObject child = (FluidObject)it.next();
				// better not have children in these objects (else causes recursion)
				handleSet(child);
			}
		} else {
			FluidObject node = db.getNode(object.getId().getObjectId());
			if (node != null) {
				// check permission to update
				if (!canWrite(node)) {
					addErrorToResponse(myId, 22, object);
					return;
				}
				// set the named node
				FluidObject changes = db.set(object);
				checkPermissionsForResponse(changes, true);
			} else {
				// check if it's a search id
				FluidSearchObject search = db.getSearchObject(object.getId().getObject());
				if (search != null) {
					// setting a search object performs paging
					int start = 0;
					try {
						start = Integer.parseInt(object.getAttributeValue("start"));
						// user bases index on 1
						start--;
					} catch(NumberFormatException e) {
					}
					search.setCurrentIndex(start);
					
					// resend the search results
					search.getId().setMethod("is_all");
					search.sendResultSet(pipe);
				} else {
					// if it doesn't already exist create it
					handleCreate(object);
				}
			}
		}
	}

	protected boolean handleCustom(FluidObject object) {
		
		// check if id is specified
		if (object.getId().getObject() == null) {
			addErrorToResponse(myId, 7, object);
			return false;
		}
		
		if (METHOD_SET_CONTENTS.equals(object.getId().getMethod())) {
			// check permission to update
			FluidObject node = db.getNode(object.getId().getObjectId());
			if (node != null && !canWrite(node)) {
				addErrorToResponse(myId, 22, object);
				return false;
			}
			// sets list of child attributes and elements for the given parent
			FluidObject changes = db.setContents(object);
			if (changes != null) {
				checkPermissionsForResponse(changes, false);
			} else {
				addErrorToResponse(myId, 1, object);
			}
			return false;
		}
		
		// unsupported method
		addErrorToResponse(myId, 6, object);
		
		return false;
	}

	
	/////////////////////////////////////////////
	//	FcmlVns
	/////////////////////////////////////////////
	
	
	public FcmlVns(ClientId myId, Message message, VnsDatabase db, ClientPipe pipe) throws IOException {
		super(message);
		this.myId = myId;
		this.db = db;
		this.pipe = pipe;
		process(myId);
	}
}
