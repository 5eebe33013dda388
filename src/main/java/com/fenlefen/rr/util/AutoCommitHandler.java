/*
 * Supplies fixed commit information without prompting; getNewVersions keeps only its user, comment
 * and timestamp, so each resource still gets an incremented version.
 */
package com.fenlefen.rr.util;

import com.fenlefen.rr.VersionInfo;

public class AutoCommitHandler extends DefaultCommitHandler {
    private final static String user = "admin";
    private final static String comment = "Auto Version";
    private final static String version = "1";

    @Override
    public VersionInfo getCommitInfo() {
        return new VersionInfo(user, comment, version, System.currentTimeMillis());
    }
}
