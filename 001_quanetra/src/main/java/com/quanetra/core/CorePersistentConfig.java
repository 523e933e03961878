/*
 * Keeps the persistent configuration as a single Properties instance backed by the file named by
 * core.conf.file (default /etc/fluid-core.conf). Keys are stored in shell form, upper case with
 * dots turned into underscores, and each is mirrored as a lower-case dotted system property.
 * Construction loads the file, migrates it to version 1 through update, and then copies entries
 * into system properties that are not already set. setProperty and remove change the entry, the
 * system property and the file together, and forget undoes the mirroring so a new instance can be
 * built.
 */
package com.quanetra.core;

import com.quanetra.commons.FluidPermanentProperties;
import com.quanetra.commons.IOUtils;
import com.quanetra.commons.Logger;
import com.quanetra.commons.LoggerFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

public class CorePersistentConfig extends Properties implements
        FluidPermanentProperties {
    private final Logger logger = LoggerFactory.getLogger(CorePersistentConfig.class);

    private static final int CORE_CONF_VERSIONNUMBER = 1;

    private static CorePersistentConfig INSTANCE;

    /** The system properties as the program was launched (e.g. start.sh's -D values), before any file was read. */
    private static final Properties LAUNCH = (Properties) System.getProperties().clone();

    /** Set once a reset forgot this instance: it no longer writes the file. */
    private boolean forgotten;

    /**
     * Builds a fresh instance on first use and again after forget has cleared INSTANCE.
     */
    public static CorePersistentConfig getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new CorePersistentConfig();
        }
        return INSTANCE;
    }
    
    /**
     * Drops the settings and the system properties they were mirrored to (after a reset deleted the
     * file), so the next getInstance starts again from the file. A system property set at launch
     * gets its launch value back, and the dropped instance no longer writes the file.
     */
    public static synchronized void forget() {
        Enumeration<?> keys = INSTANCE != null ? INSTANCE.propertyNames() : new Properties().propertyNames();
        while (keys.hasMoreElements()) {
            // Turns the shell name back, e.g. CORE_PGW_HOST into core.pgw.host. A name with
            // underscores of its own does not round-trip: a.b_c was kept as A_B_C and maps to
            // a.b.c.
            String name = IOUtils.replaceString(((String) keys.nextElement()).toLowerCase(), "_", ".");
            // Removal comes first, so a property not set at launch stays absent.
            System.getProperties().remove(name);
            if (LAUNCH.getProperty(name) != null)
                System.setProperty(name, LAUNCH.getProperty(name));
        }
        if (INSTANCE != null)
            INSTANCE.forgotten = true;
        INSTANCE = null;
    }
    
    private File getPersistentFile() {
        String corefile = System.getProperty("core.conf.file", "/etc/fluid-core.conf");
        return new File(corefile);
    }

    /**
     * For example, core.pgw.ssl becomes CORE_PGW_SSL.
     */
    private String shellPropertyName(String propertyName) {
        return IOUtils.replaceString(propertyName.toUpperCase(), ".", "_");
    }

    private synchronized Object setProperty(String key, String value, boolean saveFile) {
        String shellPropertyName = shellPropertyName(key);
        // The returned previous value is the one under the shell name. The system property is set
        // under the key exactly as given, not lower-cased.
        Object returnObject = super.setProperty(shellPropertyName, value);
        System.setProperty(key, value);
        // Only the public overload calls this one, always with true.
        if ( saveFile == true )
        	persist();
        return returnObject;
    }

    public synchronized Object setProperty(String key, String value) {
    	return setProperty(key, value, true);
    }

    /**
     * The key must be a String or the cast throws ClassCastException. The file is rewritten even
     * when no entry was present.
     */
    public Object remove(Object key) {
        String shellPropertyKey = shellPropertyName((String) key);
        Object returnObject = super.remove(shellPropertyKey);
        System.getProperties().remove((String) key);
        persist();
        return returnObject;
    }

    /**
     * Answers from the stored entries only, so a key set only as a system property gives false.
     */
    public boolean isPermanentProperty(String key) {
        String shellPropertyName = shellPropertyName(key);
        return super.containsKey(shellPropertyName);
    }

    /**
     * Rewrites the whole file on every change, until a reset forgot this instance. A failure is
     * only logged, and the in-memory values stay.
     */
    private void persist() {
        if (forgotten)
            return;
        OutputStream out = null;
        try {
            File f = getPersistentFile();
            // createNewFile does nothing if the file exists and throws if its directory is
            // missing. FileOutputStream then truncates the file before store writes every entry.
            f.createNewFile();
            out = new FileOutputStream(f);
            store(out, "configuration properties");
        } catch (IOException e) {
            logger.error("Error writing config file: " + e.getMessage());
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
        }
    }

    protected URL getFile() {
        File confFile = getPersistentFile();
        URL confUrl;
        try {
            confUrl = confFile.toURL();
        } catch (MalformedURLException e) {
            confUrl = null;
        }

        return confUrl;
    }

    /**
     * Migration compares keys against their dotted names, as older files kept them. It runs
     * whenever CORE_CONF_CONFVERSION is absent or below 1, including when nothing was loaded, and
     * then the file is written with just the version entry.
     */
    private void update() {
        String nameCoreConfVersion = "core.conf.confversion".toUpperCase();
        String envNameCoreConfVersion = IOUtils.replaceString(nameCoreConfVersion, ".", "_");
        String versionNumberCheck = getProperty(envNameCoreConfVersion);
        if (versionNumberCheck != null) {
            try {
                int currentConfVersion = Integer.parseInt(versionNumberCheck);
                if (currentConfVersion >= CORE_CONF_VERSIONNUMBER) {
                    // no need to upgrade
                    return;
                }
            } catch (NumberFormatException nfex) {
                // A non-number version falls through, and the file is migrated again.
                logger.error("Core conf version value is not a number: " + nfex.getMessage());
            }
        }

        // ok, need to upgrade
        Hashtable<String, String> newProperties = new Hashtable<String, String>();
        Enumeration<?> propertyNames = propertyNames();
        while (propertyNames.hasMoreElements()) {
            String key = (String) propertyNames.nextElement();
            String value = getProperty(key);

            if ("portal.password".equals(key) || "core.conf.password".equals(key)) {
                key = "core.pgw.password";
                // The value is put under the new dotted name so that getProperty(key) at the end
                // of the loop finds it. clear() later drops this dotted entry, and only its shell
                // form survives.
                super.setProperty(key, value);
            } else if ("router.domain".equals(key)) {
                key = "core.conf.domain";
                super.setProperty(key, value);
            } else if ("portal.url".equals(key) || "core.conf.portal".equals(key)) {
                //     portal.url: <protocol>//<host>[:port]
                //     core.conf.portal: <protocol>//<host>[:port](/)
                // split into:
                //     core.pgw.ssl=<true|false>
                //     core.pgw.host=<host>[:port]
                String newKey1 = IOUtils.replaceString("core.pgw.ssl".toUpperCase(), ".", "_");
                String newKey2 = IOUtils.replaceString("core.pgw.host".toUpperCase(), ".", "_");
                // split[0] sets CORE_PGW_SSL to true only when it starts with https, and split[1]
                // becomes CORE_PGW_HOST. The old key itself is not carried over.
                String[] split = IOUtils.splitString(getProperty(key), "//");
                if (split[0].startsWith("https")) {
                    newProperties.put(newKey1, "true");
                } else {
                    newProperties.put(newKey1, "false");
                }
                newProperties.put(newKey2, split[1]);
                continue;
            }
            // Every other key, and each renamed one, is kept in shell form, e.g. router.domain
            // ends up as CORE_CONF_DOMAIN.
            newProperties.put(IOUtils.replaceString(key.toUpperCase(), ".", "_"), getProperty(key));
        }
        newProperties.put(envNameCoreConfVersion, Integer.toString(CORE_CONF_VERSIONNUMBER));

        // Rebuilding from newProperties drops the dotted originals.
        clear();

        Enumeration<String> mpKeys = newProperties.keys();
        while (mpKeys.hasMoreElements()) {
            String key = mpKeys.nextElement();
            super.setProperty(key, newProperties.get(key));
        }

        persist();
    }

    private void setSystemProperty(String propName, String propValue) {
        String sysProp = System.getProperty(propName);
        // Only an unset property is filled, so a value given at launch or set earlier wins over
        // the file.
        if ( sysProp == null )
        	System.setProperty(propName, propValue);
    }
    
    private CorePersistentConfig() {
        // load local props to maintain overrides
        URL confFile = getFile();

        // Entries land in this instance under the names written in the file, before update
        // converts them.
        IOUtils.loadProps(confFile, this);

        update();

        Enumeration<?> keys = propertyNames();
        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            String propName = IOUtils.replaceString(key.toLowerCase(), "_", ".");
            String propValue = getProperty(key);

            setSystemProperty(propName, propValue);
        }
    }
}
