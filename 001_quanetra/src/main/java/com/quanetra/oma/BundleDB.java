package com.quanetra.oma;

import java.util.Collection;

/**
 * The bundle database is an interface class.  This enables one to extend
 * the way bundles are stored and searched.
 */
public interface BundleDB
{
    /**
     * Searches the database for a bundle with the matching OBJECT attribute.
     *
     * @param objectId     the value to match against
     *
     * @return the matching bundle, or null if none was found
     */
    public FluidBundle lookupBundleById(String objectId);

    /**
     * Searches the database for a bundle with the matching name attribute.
     *
     * @param name  the value to match against
     *
     * @return the matching bundle, or null if none was found
     */
    public FluidBundle lookupBundleByName(String name);

    /**
     * Provide access to all bundles in the database.  The list is returned as a collection
     * to add filters to the outbound list of bundles.
     *
     * @return a non-null collection of all bundles in the database.
     */
    public Collection getBundles();

}
