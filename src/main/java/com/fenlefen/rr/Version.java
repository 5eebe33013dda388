/*
 * Ties a version tag to a payload and stamps it with the wall-clock milliseconds at construction.
 */
package com.fenlefen.rr;

public class Version {
    public final String tag;
    public final Payload payload;
    public final long creationTime;

    public Version(String versionTag, Payload p) {
        tag = versionTag;
        payload = p;
        creationTime = System.currentTimeMillis();
    }

}
