/*
 * Holds who created a version set, why, its version label and its timestamp, and sorts newest
 * first.
 */
package com.fenlefen.rr;

import java.util.Date;

/** Meta data for a version set */
public class VersionInfo implements Comparable<VersionInfo> {
    public final String creator;
    public final String comment;
    public final String version;
    public final long timestamp;
    private String versionableID;
    /**
     * Stays null until setVersionableID is called, which derives it from the timestamp, creator,
     * comment and versionable id; the version label is not part of it.
     */
    private String id;

    public VersionInfo(String creator, String comment, String version, long timestamp) {
        super();
        this.creator = creator;
        this.comment = comment;
        this.version = version;
        this.timestamp = timestamp;
    }

    public String getID() {
        return this.id;
    }

    public void setVersionableID(String versionableID) {
        this.versionableID = versionableID;
        this.id = new Hasher().hashVersionInfo(Long.toString(timestamp), creator, comment, versionableID);
    }

    public String getVersionableID() {
        return versionableID;
    }

    @Override
    public String toString() {
        return new Date(timestamp) + " " + version + " " + creator + " " + comment;
    }

    @Override
    public int compareTo(VersionInfo o) {
        // Reverse order by timestamp: 200 against 100 gives -1, so 200 sorts first.
        return (this.timestamp > o.timestamp) ? -1 : (this.timestamp == o.timestamp) ? 0 : 1;
    }
}
