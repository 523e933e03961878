package com.quanetra.commons;

/**
 * UPnP servers provide UPnP clients with Internet-addressable copies of their descriptions xml file.
 */
public interface UPnPServer { 
    /**
     * @return the description.xml file associated with this device/service 
     */
    public String getDescriptionXml();
}
