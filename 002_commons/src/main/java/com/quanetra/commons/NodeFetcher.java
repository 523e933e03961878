package com.quanetra.commons;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Answers queries for this pipe's own client through localFetcher, and sends all others over the
 * pipe tagged with a query id, then blocks until the matching reply arrives or the wait ends.
 */
public class NodeFetcher implements RemoteQueryService {
    public static final String QUERY_TRACER = "_queryid";
    /**
     * Maps an Integer query id to its waiting QueryReceiver. Guarded by synchronizing on the map
     * itself.
     */
    private Map queryMap = new HashMap();
    /**
     * One counter for all fetchers, guarded by synchronizing on this class, so a reply offered to
     * several fetchers is taken only by the one that asked.
     */
    private static int queryId = 0;
    private Pipe pipe = null;
    private RemoteQueryService localFetcher;

    interface QueryReceiver {
        void receiveQuery(FcmlQueryResponse response);
    }

    /**
     * If the passed message is a basic query response,
     * return all of the nodes contained in it to the query caller.
     * @return True if the Message was a basic query response.
     */
    public boolean receiveMessage(final Message message) throws IOException {
        final FcmlQueryResponse response = new FcmlQueryResponse(message);

        if (response.isQueryResponse()) {
            Integer queryId = response.getQueryId();
            if (queryId != null) {
                QueryReceiver receiver = null;
                synchronized (queryMap) {
                    // Removing the entry means each id is answered at most once. A later response
                    // with the same id finds no receiver and is dropped. The nodes are handed over
                    // under the same lock, so a caller that finds its entry gone gets them all.
                    receiver = (QueryReceiver) queryMap.remove(queryId);
                    if (receiver != null) {
                        receiver.receiveQuery(response);
                    }
                }
            }

            // True for every query response, even one with no id or with no waiting receiver.
            return true;
        } else {
            return false;
        }
    }

    /**
     * Send a query to a remote Client and wait for a result, using a query id
     * so the response can be tied back to this request.
     * @param destId - ultimate destination for the request
     * @param subquery - the request subtree
     * @return Message data returned in response.
     * @throw FileNotFoundException If no response arrived in time or if the response
     * includes an error node.
     */
    private List remoteQuery(final ClientId destId, final FluidObject subquery) throws FileNotFoundException {
        // Send the request
        final Object QUERY_LOCK = new Object();
        final List nodes = new ArrayList();
        final QueryReceiver receiver = new QueryReceiver() {
            public void receiveQuery(FcmlQueryResponse response) {
                response.getNodes(nodes);
                synchronized (QUERY_LOCK) {
                    QUERY_LOCK.notifyAll();
                }
            }
        };
        int queryId;
        synchronized (NodeFetcher.class) {
            // The id is taken and incremented under one lock, so concurrent callers get distinct
            // ids. For example, if the field is 5, this request is registered under 5 and the
            // field becomes 6.
            queryId = NodeFetcher.queryId++;
        }
        synchronized (queryMap) {
            queryMap.put(new Integer(queryId), receiver);
        }
        final Fcml message = new Fcml(pipe.getId(), destId.toString());
        message.putAttribute(QUERY_TRACER, Integer.toString(queryId));
        message.addChild(subquery);
        // The send happens while holding QUERY_LOCK. A reply that arrives before wait() starts
        // cannot notify until wait releases the lock, so the wake-up is not lost.
        synchronized (QUERY_LOCK) {
            try {
                pipe.sendMessage(message);
                // The timeout in milliseconds comes from the core.nodefetcher.timeout system
                // property, which must be set. A value of 0 waits with no limit.
                QUERY_LOCK.wait(Long.getLong("core.nodefetcher.timeout").longValue());
            } catch (InterruptedException e) {
            }
        }
        synchronized (queryMap) {
            // If the entry is still present, receiveMessage never took it, so no reply arrived
            // before the timeout or interrupt.
            boolean fail = queryMap.remove(new Integer(queryId)) != null;
            if (fail) {
                throw new FileNotFoundException("Query of " + destId + " failed: " + subquery);
            }
        }

        // Any error node in the reply fails the whole query with that node's description.
        synchronized (nodes) {
            for (Iterator it = nodes.iterator(); it.hasNext(); ) {
                FluidObject node = (FluidObject) it.next();
                if (node.isErrorNode()) {
                    throw new FileNotFoundException(node.getAttributeValue("description"));
                }
            }
        }
        return nodes;
    }

    public FluidObject getNode(ObjectId objectId, String path) throws FileNotFoundException {
        FluidObject node = null;
        // For the local client this returns null when there is no localFetcher.
        if (pipe.getId().equals(objectId.getClientId())) {
            if (localFetcher != null) {
                node = localFetcher.getNode(objectId, path);
            }
        } else {
            FluidObject subquery = new FluidObject(new MethodId(objectId, "get"));
            if (path != null) {
                subquery.putAttribute("select", path);
            }
            // Send the request
            List nodes = remoteQuery(objectId.getClientId(), subquery);

            // An empty reply is an error here, whereas queryNode returns null in the same case.
            if (nodes.size() == 0) {
                throw new FileNotFoundException();
            }
            node = (FluidObject)nodes.get(0);
        }
        return node;
    }

    // Remote getNodes
    public Collection queryNodes(ClientId clientId, String xpath, String form) throws FileNotFoundException, IOException {
        Collection nodes = null;

        if (pipe.getId().equals(clientId)) {
            if (localFetcher != null) {
                nodes = localFetcher.queryNodes(clientId, xpath, form);
            }
        } else {

            // The xpath goes in "where" and the form in "select". Either is left out when null.
            FluidObject subquery = new FluidObject(new MethodId("get"));
            if (xpath != null) {
                subquery.putAttribute("where", xpath);
            }
            if (form != null) {
                subquery.putAttribute("select", form);
            }
            // Send the request
            nodes = remoteQuery(clientId, subquery);
        }
        return nodes;
    }

    // Remote queryNode
    public FluidObject queryNode(final AttributeId attrId) throws FileNotFoundException {
        FluidObject node = null;
        if (pipe.getId().equals(attrId.getClientId())) {
            if (localFetcher != null) {
                node = localFetcher.queryNode(attrId);
            }
        } else {
            ObjectId objectId = attrId.getObjectId();
            String attr = attrId.getAttribute();

            FluidObject subquery = new FluidObject(new MethodId(objectId, "get"));
            subquery.putAttribute("select", attr);

            // Send the request
            List nodes = remoteQuery(objectId.getClientId(), subquery);
            node = nodes.size() > 0 ? (FluidObject)nodes.get(0) : null;
        }
        return node;
    }
    public NodeFetcher(Pipe pipe, RemoteQueryService localFetcher) {
        this.pipe = pipe;
        this.localFetcher = localFetcher;
    }
}
