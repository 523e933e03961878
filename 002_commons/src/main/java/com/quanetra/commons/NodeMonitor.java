package com.quanetra.commons;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Watches one target node. Subclasses turn router or pgw updates into listener notifications.
 */
public abstract class NodeMonitor {
    private static final String ROUTER_ID = "router";
    private static final String PGW_ID = "pgw";
    protected List listeners = new ArrayList();
    private String targetNode;

    public void removeListener(ListenerBase listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    /**
     * @return True if the Message carried the target node and it was processed.
     */
    public boolean receiveMessage(final Message message) {
        // router|pgw.id.is - was it from the router or pgw??
        String srcId = message.getFrom();
        // This is a prefix match, so any sender id that starts with "router" or "pgw" is accepted.
        if (srcId != null && (srcId.startsWith(ROUTER_ID) || srcId.startsWith(PGW_ID))) {
            List children = message.getChildren();
            for (int i = 0; i < children.size(); i++) {
                FluidObject child = (FluidObject)children.get(i);
                MethodId mId = child.getId();
                // Only an "is" or "is_all" child for the target node counts, and only the first
                // match is processed.
                if (targetNode.equals(mId.getObject())) {
                    if ("is".equals(mId.getMethod()) || "is_all".equals(mId.getMethod())) {
                        processTargetNode(child);
                        return true;
                    }
                }
            }
        }
        return false;
    }

    protected abstract void processTargetNode(FluidObject node);
    
    /**
     * Request the target node from the client's router.
     * @param pipe Connection to the client's router
     */
    public void start(ClientPipe pipe) {
        // Send a query through the router
        ClientId dest = new ClientId(pipe.getId().getDomain(), ROUTER_ID);
        Fcml message = new Fcml(pipe.getId(), dest.toString());
        MethodId mId = new MethodId(new ObjectId(dest, targetNode), "get");
        message.addChild(new FluidObject(mId));
        pipe.sendMessage(message);
    }

    protected interface ListenerBase {}

    public void addListener(final ListenerBase listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
        // A new listener is brought up to date right away, outside the listeners lock.
        updateListener(listener);
    }

    protected abstract void updateListener(final ListenerBase listener);
    /** Notify all listeners of a change in the target node. */
    protected void updateAllListeners() {
        // Listeners are updated while the lock is held, so adds and removes from other threads
        // wait until every listener has been updated.
        synchronized (listeners) {
            for (Iterator itListeners = listeners.iterator(); itListeners.hasNext();) {
                ListenerBase listener = (ListenerBase)itListeners.next();
                updateListener(listener);
            }
        }
    }

    public NodeMonitor(String targetNode) {
        this.targetNode = targetNode;
    }
}
