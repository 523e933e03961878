package com.quanetra.commons;

import java.io.File;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Properties;

/** Obtain the DHCP IP configuration from the underlying OS
 *
 * This is a Properties file <em>per se</em>.
 * <p>At an API level is there's only one property you
 * should care about: <tt>DHCP</tt>. If it is set to ENABLED
 * then DHCP is enabled.
 *
 */

public class IpConfig extends Properties {
    private static final String IP_CONFIG_FILE = "/etc/staticip.conf";

    //
    // Fields
    //
    private boolean dhcp = true;
    private InetAddress ip = null;          // static ip address

    //
    // Properties
    //
    public boolean isDhcp() {
        return dhcp;
    }
    public InetAddress staticIp() {
        // Returns null whenever DHCP is enabled, whatever IP was configured.
        return isDhcp() ? null : ip;
    }

    /** Return the file with our config information. */
    protected URL getFile() {
        URL url = null;
        try {
            url = (new File(IP_CONFIG_FILE)).toURI().toURL();
        } catch( MalformedURLException e ) {
            System.out.println( "Unable to open "+IP_CONFIG_FILE+": "+e.getMessage() );
        }
        return url;
    }

    //
    // Ctors
    //
    public IpConfig() {
        IOUtils.loadProps( getFile(), this );
        String str = getProperty( "DHCP" );
        // A missing DHCP key means DHCP is enabled. Any value other than exactly "ENABLED", which
        // is case-sensitive, disables it.
        dhcp = (str==null) || "ENABLED".equals(str);
        str = getProperty( "IP" );
        InetAddress inet;
        try {
            // Without an IP key, a built-in default address is used.
            if( str != null )
                inet = InetAddress.getByName( str );
            else
                inet = InetAddress.getByName( "192.168.1.55" );
            ip = inet;
        } catch( UnknownHostException e ) {
            System.out.println( "Problem with static ip "+str+": "+e.getMessage() );
        }
    }

}
