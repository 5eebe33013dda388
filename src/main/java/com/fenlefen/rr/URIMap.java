package com.fenlefen.rr;

import java.net.URI;

/**
 * Binds a location to a payload blob id. The id comes from Versionable.
 */
public class URIMap extends Versionable {
    public final URI location;
    public final String blobID;
    /**
     * Defaults to false, so a new map is unlocked.
     */
    private boolean locked;
    /**
     * Each ResourceSnapshot contains the URIs and the associated payload
     * @param id the hash id of the resource map
     * @param blobID the id of the payload
     * @param location the URI of the resource (ie. /Employee.wsdl)
     */
    public URIMap(String id, URI location, String blobID) {
        super(id);
        this.location = location;
        this.blobID = blobID;
    }

    /**
     * @return true if the uri map can't be removed from the version set
     */
    public boolean isLocked() {
        return locked;
    }

    /**
     * true if the uri map must be fixed in the version set
     * @param locked
     */
    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public String toString() {
        // Gives, for example, "a1:/Employee.wsdl->b7 (locked)".
        return this.id + ":" + location + "->" + blobID + (this.locked ? " (locked)" : "");
    }
}
