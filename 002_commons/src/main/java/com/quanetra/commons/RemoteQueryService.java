package com.quanetra.commons;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Collection;

/**
 * Service interface for fetching nodes, either locally or from a remote client.
 */
public interface RemoteQueryService {
    // Fetch specific nodes based on a simple XPath query
    public Collection queryNodes(ClientId clientId, String xpath, String form) throws FileNotFoundException, IOException;

    // Fetch a specific attribute node
    public FluidObject queryNode(final AttributeId attrId) throws FileNotFoundException;

    // Fetch a single node
    public FluidObject getNode(ObjectId node, String path)
        throws FileNotFoundException;    
}
