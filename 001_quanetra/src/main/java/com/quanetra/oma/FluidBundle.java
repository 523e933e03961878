package com.quanetra.oma;

import com.quanetra.commons.FluidObject;
import com.quanetra.commons.MethodId;

import java.util.Dictionary;

import org.osgi.framework.Bundle;
import org.osgi.service.startlevel.StartLevel;

/**
 * This data object represents an OSgi bundle in FhM's DB.
 */
public class FluidBundle extends FluidObject
{
    /** State of the bundle */
    public static final String ATTR_STATE       = "state";

    /** The state indicating the bundle has been installed */
    public static final String STATE_INSTALLED      = "installed";
    /** The state indicating the bundle is ready to be started */
    public static final String STATE_RESOLVED       = "resolved";
    /** The state when the bundle is in the process of starting */
    public static final String STATE_STARTING       = "starting";
    /** The state indicating the bundle is running */
    public static final String STATE_ACTIVE         = "active";
    /** The state when the bundle is in the process of stopping */
    public static final String STATE_STOPPING       = "stopping";
    /** The state indicating the bundle has been uninstalled */
    public static final String STATE_UNINSTALLED    = "uninstalled";
    /** Indicates a state not described by the above */
    public static final String STATE_UNKNOWN    = "unknown";

    /** Version of the bundle */
    public static final String ATTR_VERSION         = "version";

    /** Attribute designating the current startlevel */
    public static final String ATTR_START_LEVEL     = "start_level";

    /** Name associated with the bundle */
    public static final String ATTR_NAME        = "symbolic_name";

    /** Location the bundle was installed from */
    public static final String ATTR_LOCATION = "location";

    /** The OSGi ID of the bundle */
    public static final String ATTR_ID = "id";

    /** Whether the bundle is persistently started */
    public static final String ATTR_AUTOSTART = "autostart";

    /** The OSGi bundle represented by this class */
    private Bundle bundle;

    /** A reference to the startLevel service used to manipulate the startlevel */
    private StartLevel startLevel;

    /**
     * Indicates whether this object has been announced.  On startup, many
     * bundles have transitions, but should only be announced the
     * first time active.
     */
    private boolean wasAnnouncedOverFcml;

    /**
     * A local field that marks a bundle for uninstall.
     */
    private boolean isMarkedForUninstall;

    /**
     * Get the bundle represented by this data object.
     *
     * @return the bundle
     */
    public Bundle getBundle() { return bundle; }

    /**
     * This method converts the given bundle state number to
     * its string representation.
     *
     * @param state the state number
     */
     public static String translateBundleStateToString(int state)
     {
        switch(state)
        {
            case Bundle.UNINSTALLED : return STATE_UNINSTALLED;
            case Bundle.INSTALLED : return STATE_INSTALLED;
            case Bundle.RESOLVED : return STATE_RESOLVED;
            case Bundle.STARTING : return STATE_STARTING;
            case Bundle.STOPPING : return STATE_STOPPING;
            case Bundle.ACTIVE : return STATE_ACTIVE;
            default: return STATE_UNKNOWN;
        }
     }

    /**
     * This method updates the attributes of this data object with the
     * current state of the bundle.
     *
     */
    public void update()
    {
        if (bundle.getState() == Bundle.UNINSTALLED)
            startLevel = null;

        putAttribute(ATTR_STATE, translateBundleStateToString(bundle.getState()));
        putAttribute(ATTR_ID, bundle.getBundleId() + "");
        putAttribute(ATTR_LOCATION, bundle.getLocation());

        // generate version attribute
        Dictionary bundleHeaders = bundle.getHeaders();
        if(bundleHeaders != null)
        {
            putAttribute(ATTR_VERSION, (String) bundleHeaders.get(org.osgi.framework.Constants.BUNDLE_VERSION));
        }
        if (startLevel != null)
        {
            putAttribute(ATTR_START_LEVEL, startLevel.getBundleStartLevel(bundle) + "");
            putAttribute(ATTR_AUTOSTART, startLevel.isBundlePersistentlyStarted(bundle) + "");
        }
    }

    /**
     * Get the state of this bundle
     *
     * @return the bundle state
     */
    public String getState()
    {
        return getAttributeValue(ATTR_STATE);
    }

    /**
     * Get the long ID of this bundle
     *
     * @return the bundle ID
     */
    public long getBundleId()
    {
        return getBundle().getBundleId();
    }

    /**
     * Get the SYMBOLIC_NAME of this bundle
     *
     * @return the symbolic name
     */
    public String getSymbolicName()
    {
        return getAttributeValue(ATTR_NAME);
    }

    /**
     * Accesses the 'announced over Fcml' flag.
     *
     * @return true if the bundle has been given to an Fcml client, false otherwise
     **/
    public boolean wasAnnouncedOverFcml()
    {
        return wasAnnouncedOverFcml;
    }

    /**
     * Sets whether the bundle has been broadcast to Fcml clients.
     *
     * @param wasAnnounced true if the bundle has announced, false otherwise
     **/
    public void setAnnouncedOverFcml(boolean wasAnnounced)
    {
        this.wasAnnouncedOverFcml = wasAnnounced;
    }

    /**
     * Accesses the flag for whether the bundle should be uninstalled.
     *
     * @return true if the bundle should be uninstalled, false otherwise
     **/
    public boolean isMarkedForUninstall()
    {
        return isMarkedForUninstall;
    }

    /**
     * Sets the flag for whether the bundle should be uninstalled.
     *
     * @param isMarked true if the bundle should be uninstalled, false otherwise
     **/
    public void setMarkedForUninstall(boolean isMarked)
    {
        this.isMarkedForUninstall = isMarked;
    }

    /**
     * Constructor
     *
     * @param methId        the ID of the method op associated with the annoucement of the bundle.
     * @param bundle        the immutable instance of the OSGi bundle representing the bundle.
     * @param startLevel    the optional startlevel service used to determine the level to set startup
     */
    protected FluidBundle(MethodId methId, Bundle bundle, StartLevel startLevel)
    {
        super(methId);

        this.bundle = bundle;
        this.startLevel = startLevel;
        putAttribute("type", "bundle");

        // defaults
        this.wasAnnouncedOverFcml = false;
        this.isMarkedForUninstall = false;
        
        Object name = bundle.getHeaders().get(org.osgi.framework.Constants.BUNDLE_SYMBOLICNAME);
        if(name != null)
        {
            putAttribute(ATTR_NAME, (String) name);
        }

        update();
    }


}
