package com.quanetra.commons;

import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;

/**
 * node fetcher that buffers the fetched attribute values in a cache.
 */
public class NodeCache extends NodeFetcher {
    /**
     * this is the cache. it only holds data from single attributes at the time the
     * attribute is read. never a node or anything else. data is indexed via attribute id.
     */
    private Map cache;

    /**
     * query for a node
     */
    public FluidObject queryNode(AttributeId attributeId) throws FileNotFoundException {
        // See if there's a value in the cache for this
        FluidObject node = null;
        // Only single attribute values are cached, keyed by AttributeId, so a hit depends on its
        // equality.
        String cachedValue;
        synchronized (cache) {
            cachedValue = (String) cache.get(attributeId);
        }

        // Get the attribute we are looking for
        String attribute = attributeId.getAttribute();

        // A hit is rebuilt into a fresh FluidObject holding just that attribute, so callers never
        // share a cached node. On a miss the value is stored even if the attribute is absent; a
        // stored null counts as a miss next time.
        if (cachedValue == null) {
            // Get the node from the file tree
            node = super.queryNode(attributeId);
            if (node == null)
                return null;

            // Save the value in the cache
            synchronized (cache) {
                cache.put(attributeId, node.getAttributeValue(attribute));
            }
        } else {
            node = new FluidObject(attributeId.getObjectId().getMethodId());
            node.putAttribute(attribute, cachedValue);
        }

        return node;
    }

    /**
     * delete cache
     */
    public void delete(AttributeId attributeId) {
        // The next query then reads from the file tree again.
        synchronized (cache) {
            cache.remove(attributeId);
        }
    }

    /**
     * update a cached value, if it is cached
     */
    public void update(AttributeId attributeId, String newValue) {
        // Only entries already present are replaced, so uncached attributes stay uncached.
        synchronized (cache) {
            try {
                if (cache.containsKey(attributeId))
                    cache.put(attributeId, newValue);
            } catch (IllegalArgumentException e) {
            }
        }
    }

    /**
     * Create a NodeCache
     *
     * @param pipe The Pipe to use
     * @param localFetcher The RemoteQueryService to use
     */
    public NodeCache(Pipe pipe, RemoteQueryService localFetcher) {
        super(pipe, localFetcher);

        // Create a new cache
        cache = new HashMap();
    }


}
