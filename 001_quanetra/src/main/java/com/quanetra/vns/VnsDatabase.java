package com.quanetra.vns;

import com.quanetra.commons.AttributeId;
import com.quanetra.commons.ClientId;
import com.quanetra.commons.ClientPipe;
import com.quanetra.commons.ExpressionTree;
import com.quanetra.commons.Fcml;
import com.quanetra.commons.FluidObject;
import com.quanetra.commons.FluidSearchObject;
import com.quanetra.commons.IdManager;
import com.quanetra.commons.Logger;
import com.quanetra.commons.LoggerFactory;
import com.quanetra.commons.Message;
import com.quanetra.commons.MethodId;
import com.quanetra.commons.NodeFetcher;
import com.quanetra.commons.ObjectId;
import com.quanetra.commons.RemoteQueryService;
import com.quanetra.commons.XmlNode;
import com.quanetra.commons.XmlReader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * This class has the job of managing all the XML nodes that are put into the VNS.
 *
 * @see FluidObject
 * @see FluidSearchObject
 * @see FcmlVns
 */
class VnsDatabase implements RemoteQueryService {
	/**
	 * Logger for this class
	 */
	private final Logger logger = LoggerFactory.getLogger(VnsDatabase.class);

    // This is a filename extension used to identify file names that correspond
	// to VNS files in one way or another.
	// This means that VnsDatabase doesn't touch any other file in this directory.
    private static final String FILE_EXTENSION = ".xml";
    
    // The init script files (homestate.xml & ipc.xml) are checked against this object.
    private static final String INIT_NODE_TYPE = "vns_init";

    // This map holds all the fluid nodes of the local VNS, keyed by object name.
    private Map vnsMap = new TreeMap();

    // This map tracks all the fluid search nodes we are tracking here in the VNS.
    private Map searchMap = new TreeMap();

    // This list tracks all the search nodes that have changed since the last push.
    private ArrayList changedSearches = new ArrayList();

    // This queue tracks which nodes need to be written to disk.
    private LinkedList dirty = new LinkedList();

    // Path to the top of the local VNS database.
    private File vnsDirPath;

    // Used to fetch nodes from remote databases.
    private NodeFetcher fetcher = null;

    // This represents the local client id; they're frequently compared
    // to other ClientIds, so I keep it in this local variable instead
    // of pulling it out of pipe each time.
    private ClientId myId;

    // This object does the work of writing dirty nodes to disk so that
    // reads and writes of the in-memory data stay fast.
    private Cleaner cleaner;

    // This is the pipe through which all IPC will be accomplished.
    private ClientPipe pipe;

    /**
     * Helps keep track of which we store nodes in which directories and files.
     * @param id represents a node
     * @return the file we'll use to store that node.
     */
    private File getFileForObject(ObjectId id) {
        // The object name becomes the file name directly, so a name containing separators or ".."
        // resolves outside vnsDirPath; every write and delete checks the result with
        // isInsideDbDirectory first.
        return new File(vnsDirPath, id.getObject() + FILE_EXTENSION);
    }

    /**
     * Checks that a node file resolves to a location inside the VNS directory.
     * @param file the file to check.
     * @return true if the file lies within the VNS directory.
     */
    private boolean isInsideDbDirectory(File file) {
        try {
            String base = vnsDirPath.getCanonicalPath();
            // The trailing separator stops a sibling sharing the prefix from passing: with base
            // "/data/vns", "/data/vns2/a.xml" would match, but "/data/vns/" rejects it.
            if (!base.endsWith(File.separator)) {
                base = base + File.separator;
            }
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            // If a path cannot be canonicalised it counts as outside, so the Cleaner skips the
            // write and destroy throws.
            return false;
        }
    }

    /**
     * Write all dirty nodes to disk and drop expired search nodes.
     */
    public void update()
    {
    	// Dirty nodes are written before expired searches are culled; destroy relies on this flush
    	// happening first.
    	cleaner.update();
    	updateSearchNodes();
    }

    /**
     * Compile a list of which search queries have new nodes in them 
     * so we can send those back as results after this time.
     * @return a list of explicit search queries that have changed.
     */
    public ArrayList getChangedSearches()
    {
        // Return a copy of the current list of changed searches, and
        // clear the list for further updates, under the lock set and destroy add to it with.
        synchronized (searchMap) {
            ArrayList changes = (ArrayList) changedSearches.clone();
            // Each search is returned once; a later call holds only searches changed after this one.
            changedSearches.clear();
            return changes;
        }
    }

    /**
     * Remove every search node that has expired.
     */
    private void updateSearchNodes()
    {
        synchronized (searchMap) {
            // Expired searches are gathered first and removed afterwards, because removing from
            // searchMap while iterating its values would throw ConcurrentModificationException.
            ArrayList deadSearches = new ArrayList();

            // Collect any nodes that have expired.
            for (FluidSearchObject current : (Collection<FluidSearchObject>)searchMap.values()) {
                if (current.isExpired()) {
                    deadSearches.add(current);
                }
            }

            // Cull the list of expired search subscribers.
            for (int count=0; count < deadSearches.size(); ++count)
            {
                FluidSearchObject target = (FluidSearchObject) deadSearches.get(count);
                // Searches are keyed by object name, the same key addSearchObject uses.
                searchMap.remove(target.getId().getObject());
            }
        }
    }

    /** 
     * Register a search node to watch the vns.
     *
     * @param searchNode the node to watch for
     */
    protected void addSearchObject(FluidSearchObject searchNode)
    {
    	synchronized (searchMap) {
    		String id = searchNode.getId().getObject();
        
    		// A search with the same object name replaces the earlier one.
    		searchMap.put(id, searchNode);
    	}
    }
    
   /**
     * Attempt to locate a local search object with this id.
     * <p> If none exists, return null.
     *
     * @param id the object id of the search we're trying to locate.
     */
    protected FluidSearchObject getSearchObject(String id)
    {
    	FluidSearchObject result;
    	
    	synchronized (searchMap) {
        	result = (FluidSearchObject) searchMap.get(id);
    	}
    	
    	return result;
    }

    /**
     * Collect all the nodes that match a search, either locally or on a
     * remote device.
     * @see NodeFetcher#queryNodes(ClientId, String, String)
     *
     * @param remoteId The vns to query for search results.
     * @param query The string to search for.
     * @param authToken Passed on to the remote query.
     * @return The collection of nodes that match the search string.
     * @exception FileNotFoundException If this file doesn't exist.
     * @exception IOException If there was a problem with the query.
     */
    public Collection queryNodes(ClientId remoteId, String query, 
                                 String authToken)
    throws FileNotFoundException, IOException {
    	Collection nodes = null;
    	
    	// Requests for this client are answered from memory without the fetcher, so authToken is
    	// used only for remote queries.
    	if (myId.equals(remoteId))
    	{
        	nodes = query(query);
    	}
    	else
    	{
        	nodes = fetcher.queryNodes(remoteId, query, authToken);
    	}
    	
        return nodes;
    }

    /**
     * Retrieve a single node a particular id.
     * @see NodeFetcher#queryNode(AttributeId)
     *
     * @param id The id to search for.
     * @return Node the node associated with this id.
     * @exception FileNotFoundException If the node couldn't be found.
     */
    public FluidObject queryNode(AttributeId id)
    throws FileNotFoundException {
    	FluidObject node = null;
    	
    	if (myId.equals(id.getClientId()))
    	{
    		node = getNode(id.getObjectId());
    	}
    	else
    	{
    		node = fetcher.queryNode(id);
    	}
    	
        return node;
    }
    
    /**
     * Get a node at a particular location / from this server.
     * @see NodeFetcher#getNode(ObjectId, String)
     *
     * @param id The id of the target node.
     * @param newtoken The authorization string to allow this operation.
     * @return Node the node associated with this id.
     * @throws FileNotFoundException If the node couldn't be found.
     */
    @Override
    public FluidObject getNode(ObjectId id, String newtoken) 
    throws FileNotFoundException {
    	FluidObject node = null;
    	
    	if (myId.equals(id.getClientId()))
    	{
    		node = getNode(id);
    	}
    	else
    	{
    		node = fetcher.getNode(id, newtoken);
    	}
    	
        return node;
    }
    
	/**
	 * Lists the node files in the Vns directory.
	 * @return the files in the "vns" directory ending in the file extension.
	 */
    private File[] getDbFiles()
    {
        File dir = getDbDirectory();
        // Only files ending in FILE_EXTENSION are listed; nothing else in the directory is read.
        File files[] = dir.listFiles(
            new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    return name.endsWith(FILE_EXTENSION);
                }
            }
        );

        return files;
    }
    
    private File getDbDirectory()
    {
        // The "core.vns.dir" system property must be set; new File(null) throws
        // NullPointerException.
        File dir = new File(System.getProperty("core.vns.dir"));
    	
    	// A plain file at the configured path is deleted so the directory can be created in its
    	// place.
    	if (dir.exists() && !dir.isDirectory())
    	{
    		dir.delete();
    	}
    	
    	if (!dir.exists())
    	{
    		dir.mkdirs();
    	}
    	
    	if (!dir.canWrite())
        {
            throw new IllegalStateException("vns cannot write to: " +
                                            dir.getPath());
        }
                            
    	// vnsDirPath is assigned only here, and getFileForObject and isInsideDbDirectory depend on
    	// it, so getDbFiles must run before any node is written or destroyed.
    	vnsDirPath = dir;
    	
    	return dir;
    }

    /**
     * Store a node in the VNS, replacing any node with the same id.
     * <p> A copy without tracers is stored and scheduled to be written
     * to disk on the next update. Every search matching the node sends
     * its result set.
     *
     * @param newnode the new node (FluidObject) we'll use to modify (or create) the
     * stored representation.
     */
    public void put(FluidObject newnode)
    {
    	if (newnode != null)
    	{
    		String id = newnode.getId().getObject();
    		
            // Clone this node without tracers.
            FluidObject newCopy = newnode.cloneWithNoTracers();
        
            // Put the new copy , ensuring that this happens atomically with respect
            // to other ops on vnsMap.
        	synchronized (vnsMap) {
        		// The map update and the save scheduling share the vnsMap lock, so the queued
        		// object is the one stored in the map.
        		vnsMap.put(id, newCopy);      
            	// Now send off the save process for this node.
            	scheduleNodeSave(newCopy);
        	}
        	
        	// check against searches.
        	synchronized (searchMap)
        	{
        		// Run through the search strings, sending back
        		// results where the node matches the query.
        		for (FluidSearchObject current : (Collection<FluidSearchObject>) searchMap.values()) {
        			// Searches test the caller's node, not the stored copy without tracers, and
        			// matching searches send results at once instead of being marked in
        			// changedSearches.
        			if (current.checkObject(newnode))
        			{
        				// if so, send the search result.
        				current.sendResultSet(pipe);
        			}
        		}
        	}
    	}
    }

    /**
     * Add this node to the "dirty" queue, which the cleaner
     * will pull off and write to disk on the next update.
     *
     * @see FluidObject
     */
    private void scheduleNodeSave(XmlNode newnode) {
    	// Add this to our list of pending dirty nodes, insuring that
    	// this happens atomically.
    	synchronized (dirty) {
    		// May as well not add duplicates to that queue--that
	    	// just means we'll write it twice in a row.
	    	if (!dirty.contains(newnode))
	    	{
	    		// contains scans the whole queue, so each check costs time proportional to the
	    		// number of pending nodes.
	    		dirty.add(newnode);
	    	}
    	}
    }

    /**
     * Destroy the on disk representation of a node, and return the representation of
     * the node that we tossed. Searches that drop this node are marked as changed.
     * <p> On an error, this method throws an exception and the node that we were
     * trying to delete will still exist within the VNS.
     * </p> 
	 *
     * @param id the ObjectId of the node targeted for deletion.
     * @return If successful, returns the deleted node, 
     * if the node doesn't exist we return null.
     * @exception IOException If we had trouble deleting the node from disk.
     * @see FluidObject
     */
    public FluidObject destroy(ObjectId id) throws IOException
    {
    	// update first, so nothing is dirty
    	update();
    	
        // The flush above empties the dirty queue (but for nodes whose write failed, and this node
        // is taken off it below), so a queued write of this node cannot recreate the file after it
        // is deleted.
        FluidObject doomedNode = null;

        // Remove this object from the hash, perform the file delete
        // and flushes atomically.
        synchronized (vnsMap) {
        	doomedNode = (FluidObject) vnsMap.get(id.getObject());
        	if (doomedNode != null) {
        		synchronized (dirty) {
        			// remove file from disk.
        			File doomedFile = getFileForObject(id);
                	// A failure here throws before the map entry is removed, so the node stays in
                	// the VNS as the javadoc promises.
                	if (!isInsideDbDirectory(doomedFile) || !doomedFile.delete())
        			{
                		throw new IOException();
        			}

            		// Remove this node from the list of dirty files (so we
    				// don't resurrect it as we write to disk).
    				dirty.remove(doomedNode);

                	// The map entry is removed only after the file is deleted and the node has
                	// been taken out of the dirty queue.
                	vnsMap.remove(id.getObject());
                }

                synchronized (searchMap) {
                    // Mark every search that drops this node as changed.
			        for (FluidSearchObject current : (Collection<FluidSearchObject>)searchMap.values()) {
			            // A search is added to changedSearches only if deleteObject reports a
			            // change, and never twice.
			            if ((current.deleteObject(doomedNode))
			                && (changedSearches.contains(current) == false)){
			                changedSearches.add(current);
			            }
			        }
               	}
       		}
        }
        
        return doomedNode;
    }

    /**
     * Replaces the children of a node with new ones, leaving its
     * attributes untouched.
     *
     * @param newcontents The node whose children replace
     * the old children of the node with the same identifier.
     */
    public FluidObject setContents(FluidObject newcontents) {
        // Stripping attributes means set copies only the children, and replaceChildren drops any
        // child not sent.
        return set( newcontents.cloneWithNoAttributes(), true );
    }

    public FluidObject set(FluidObject fobj) {
        return set(fobj, false);
    }

    public FluidObject set(FluidObject newnode, boolean replaceChildren) {
        // set only merges into an existing node; with no stored node it returns null and stores
        // nothing, so put is the way to create one.
        FluidObject oldnode = getNode(newnode.getId().getObjectId());
			
        if (oldnode != null) {
            // Copy the attributes and children of the new node onto the
	    	// stored node.
            String[] newnames = newnode.getAttributeNames();
			Collection children = newnode.getChildren();
            synchronized (oldnode) {
                // Assemble the new attributes in the copy,
                // being careful not to copy storage keys, or
                // attributes the VNS maintains itself.
                for (int x = 0; x < newnames.length; x++) {
                    // Names beginning with "_" and attributes the VNS maintains are never
                    // overwritten by the caller.
                    if (newnames[x].startsWith("_") == false
                        && FcmlVns.isVnsReadOnlyAttribute(newnames[x]) == false) {
                        oldnode.putAttribute(newnames[x],
                                newnode.getAttributeValue(newnames[x]));
                    }
                }

                // You can either replace children in their entirety
                // (the nodes that didn't arrive don't get updated),
                // or you can just add or update the ones you did get.
                if (replaceChildren) {
                    // With replaceChildren an empty collection clears all children; without it an
                    // empty collection leaves them unchanged.
                    oldnode.setChildren(children);
                } else if (children.size() > 0) {
                    oldnode.updateChildren(children);
                }
                
                // when updating a node, the vns updates this computed field.
                FcmlVns.updateModifiedTime(oldnode);
            }
            
            // Check against any searches that might care about this node.
        	synchronized (searchMap) {
		        // Mark every search this node satisfies as changed.
		        for (FluidSearchObject current : (Collection<FluidSearchObject>)searchMap.values()) {
		            // Searches are tested against the merged stored node, not the partial one
		            // passed in.
		            if ((current.checkObject(oldnode))
		                && (changedSearches.contains(current) == false)){
		                changedSearches.add(current);
		            }
		        }
        	}
            
            // Ensure the set node is now being written to disk.
            scheduleNodeSave(oldnode);
		}

        // The stored object itself is returned; code changing it should lock on it, as set does
        // and as the Cleaner does while serialising.
        return oldnode;
    }

    /**
     * Retrieve a single node associated with a particular id.
     * <p> We don't attempt to pull a given id over the network;
     * do this with queryNode instead.
     *
     * @param id the id of the target node.
     * @return a FluidObject, the stored target object, or null if that
     * node doesn't exist in the VNS.
     *
     * @see FluidObject
     */
    public FluidObject getNode(ObjectId id) {
        FluidObject result;
        
        synchronized (vnsMap) {
        	result = (FluidObject) vnsMap.get(id.getObject());
        }
        
        return result;
    }
    
    /**
     * Retrieve a single search tracking node associated with a particular id.
     * @return the search node, or null if that
     * node doesn't exist in the VNS.
     * @see FluidSearchObject
     */
    public FluidSearchObject getSearchNode(String id) {
        FluidSearchObject result;

        synchronized (searchMap) {
        	result = (FluidSearchObject) searchMap.get(id);
        }

        return result;
    }

    /**
     * Query this Vns for every object corresponding to an expression.
     *
     * @param expr A Fcml expression defining a recursive query against
     * the Vns.
     * 
     * @return The Set of all resulting objects that match the query.
     * @exception IOException If there was a problem querying the VNS.
     */
    public Set query(String expr) throws IOException {
    	Set result = new HashSet();
    	// The expression tree is built outside the lock; the walk holds vnsMap, blocking put and
    	// getNode until every node is tested.
    	ExpressionTree qroot = new ExpressionTree(expr, myId, fetcher, null);
    	
    	// Lock the database until the query completes.
    	synchronized (vnsMap)
    	{
	        // Walk every local node matching the query.
	        for (FluidObject current : (Collection<FluidObject>)vnsMap.values()) {
	            // If this node satisfies the query...
	            if ((qroot).walk(current)) {
	                // Add it to the result set.
	                result.add(current);
	            }
	        }
    	}
    	
        return result;
    }
    
    /**
     * Accept messages from other vnses by handing them to the node fetcher.
     *
     * @param message The message to absorb and respond to.
     * @return the result of the node fetcher.
     */
    public boolean receiveMessage(Message message)
	throws IOException 
    {
    	return fetcher.receiveMessage(message);
    }
    
	/**
	 * Loads the init scripts, comparing them against the stored init node.
	 */
	private void loadInitScript() {
		FluidObject init = null;
		synchronized (vnsMap) {
			// The init node is stored under INIT_NODE_TYPE as its object name.
			init = (FluidObject) vnsMap.get(INIT_NODE_TYPE);
		}
		
		if (init == null)
		{
			// A fresh init node has no attributes, so every stored coordinate counts as 0 and the
			// first script with a positive value loads.
			init = new FluidObject(new MethodId(new ObjectId(myId, INIT_NODE_TYPE),
							  "set"));
		}
					  
		// homestate.xml is applied before ipc.xml, and both are compared against the same init
		// object.
		URL url = getClass().getResource("/init/homestate.xml");
		if (url != null) {
			try {
				URLConnection connection = url.openConnection();
				// InputStreamReader without a charset decodes with the platform default encoding.
				Reader r = new InputStreamReader(connection.getInputStream());
				loadFromReader(r, init);
			} catch (IOException e) {
				// the init file is optional; ignore it if it can't be opened.
			}
		}
		
		url = getClass().getResource("/init/ipc.xml");
		if (url != null) {
			try {
				URLConnection connection = url.openConnection();
				Reader r = new InputStreamReader(connection.getInputStream());
				loadFromReader(r, init);
			} catch (IOException e) {
				// the init file is optional; ignore it if it can't be opened.
			}
		}
	}

	/**
	 * Method that reads xml either from a local file or from a Url.
	 * 
	 * @param r
	 *            The reader can be from a file or a Url
	 * @param init
	 *            The table of initialization coordinates.
	 */
	private void loadFromReader(Reader r, FluidObject init) {
		boolean doLoad = true;
		try {
			XmlReader xmlReader = new XmlReader(r);
			xmlReader.next();
			Message message = new Fcml(xmlReader);
			List children = message.getChildren();
			for (Iterator i = children.iterator(); i.hasNext();) {
				FluidObject curNode = (FluidObject) i.next();
				if (INIT_NODE_TYPE.equals(curNode.getId().getObject())) {
					// Compare the first set attribute, other than the
					// type, against the init coordinates; if it isn't
					// larger, don't load the file.
					String[] attributes = curNode.getAttributeNames();
					// Only the first non-"type" attribute that the file sets decides; the file
					// loads only if that value is strictly greater than the stored one, e.g.
					// stored 3 and file 3 skips, file 4 loads.
					for (int j = 0; j < attributes.length; ++j) {
						try {
							int newCoord = 0;
							int oldCoord = 0;
							// An attribute the file leaves unset is passed over and the next one
							// is tried.
							if (!attributes[j].equals("type")) {
								String newCoordVal = curNode
										.getAttributeValue(attributes[j]);
								String oldCoordVal = init
										.getAttributeValue(attributes[j]);
								if (oldCoordVal != null) {
									oldCoord = Integer.parseInt(oldCoordVal);
								}

								if (newCoordVal != null) {
									newCoord = Integer.parseInt(newCoordVal);
									// If a message holds several init nodes, any one that is not
									// larger stops the whole file from loading.
									if (newCoord <= oldCoord) {
										doLoad = false;
									}
									break;
								}
							}
						} catch (NumberFormatException e) {
							// A non-numeric value on either side ends the comparison, leaving
							// doLoad as it was, so the file still loads unless an earlier init
							// node blocked it.
							break;
						}
					}
				}
			}

			if (doLoad) {
				// The FcmlVns instance is not kept; only its construction is relied on.
				new FcmlVns(myId, message, this, pipe);
			}
		} catch (IOException ioe) {
			logger.warn("Unable to read in a vns init file");
		} finally {
			try {
				if (r != null) {
					// Errors from closing are ignored so they cannot mask the load result.
					r.close();
				}
			} catch (IOException ioe) {

			}
		}
	}
	
	/**
     * Start up the VNS.
     * @param pipe The pipe for communications of this server.
     */
    VnsDatabase(ClientPipe pipe)
    {
    	this.pipe = pipe;
    	this.myId = pipe.getId();
        // The Cleaner exists before any node is loaded or scheduled.
        cleaner = this.new Cleaner();
        
        fetcher = new NodeFetcher(pipe, this);
        
    	// Initialize the database from disk.
    	File[] files = getDbFiles();
		
		// Load all the nodes into our database from disk.
    	for (int x=0; x < files.length; ++x) {
    		try {
                // A file that throws IOException while loading or validating is logged and
                // skipped; other exceptions abort construction.
                FluidObject newobj = new FluidObject(myId, files[x]);
    			ObjectId oid = newobj.getId().getObjectId();
    			
    			// Validate the stored object id against this client.
                IdManager.getInstance()
                    .validateId(myId, oid, VirtualNodeService.ID_PREFIX);                                     
    			
    			// Nodes are keyed by the object id inside the file, not by its file name; if two
    			// files share an id the later listed wins, and listFiles order is unspecified.
    			vnsMap.put(oid.getObject(), newobj);
            } catch (IOException e) {
            	logger.warn("Invalid file in VNS directory: " + files[x]);
            }
        }
    	
    	// Init scripts run after the disk nodes load so the stored init node is found for
    	// comparison.
    	loadInitScript();
    }

    /**
     * This inner class writes modified nodes to disk. Calls to update
     * cause it to write every node in the dirty queue, in the order
     * the nodes were dirtied, up to one whose write fails.
     */
    private class Cleaner {
        MethodId idToClean;
        String xml;

        /**
         * Extract a node from the dirty queue, returning false
         * if the queue has more than one node remaining.
         * @return true iff the dirty queue has no nodes left.
         */
        private boolean getNodeToClean() {
        	// Clearing the fields first keeps a previous node's XML from being rewritten when the
        	// queue is empty.
        	xml = null;
        	idToClean = null;
        	FluidObject cleanNode = null;
        	
            int total = 0;
            
            // Ensure this removal from the dirty queue is atomic.
        	synchronized (dirty) {
        		total = dirty.size();
	            if (total > 0) {
		            cleanNode = (FluidObject)dirty.removeFirst();
	            }
        	}

        	// If we have remaining nodes to write to disk...
            if (cleanNode != null)
            {
            	// sample this node's data so we can write it to disk.
    	        synchronized (cleanNode) {
    	            // The id and XML are sampled under the node's lock so a concurrent set cannot
    	            // leave them inconsistent.
    	            idToClean = cleanNode.getId();
    	            // Note that operating on this guy in place wouldn't be reliable, so
    	            // we'll replicate the object indirectly as an XML string.
    	            xml = cleanNode.getXmlToSave();
    	        }
	        }
    	
        	// total is counted before removal: 0 means nothing was taken, 1 means the last node
        	// was taken, so the loop stops; nodes queued after that wait for the next update.
        	return total <= 1;
        }

        /**
         * Write every node in the dirty queue to its file; a node whose write fails is queued
         * again and the rest wait for the next update.
         */
        public synchronized void update() {
            boolean done = false;
            while (!done) {
        		done = getNodeToClean();
        		if (xml != null) {
		            File diskLocation = getFileForObject(idToClean.getObjectId());
		            if (!isInsideDbDirectory(diskLocation)) {
		            	// done has already been set by getNodeToClean, so skipping the write still
		            	// ends the loop on time.
		            	continue;
		            }
		            FileWriter dest = null;
		            try {
		            	// FileWriter overwrites the whole file using the platform default
		            	// encoding; a failed write queues the node again for the next update.
		            	dest = new FileWriter(diskLocation);
	                	dest.write(xml);
	                	dest.flush();
		            } catch (IOException e) {
		            	logger.warn("vns could not write " + diskLocation + ": " + e.getMessage());
		            	FluidObject node = getNode(idToClean.getObjectId());
		            	if (node != null) {
		            		scheduleNodeSave(node);
		            	}
		            	// the rest waits for the next update, so nodes that fail again do not loop
		            	done = true;
		            } finally {
		            	// ensure we tidy up the file even when errors occur.
		            	if (dest != null) {try{dest.close();} catch (IOException e) {}}
		            }
        		}
            }
        }
    }
}
