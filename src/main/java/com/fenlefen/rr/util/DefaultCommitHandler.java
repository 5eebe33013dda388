/*
 * Builds new version records for a commit. getCommitInfo gathers a shared user and comment, by
 * default from standard input, and getNewVersions stamps that on every versionable with its own
 * next version number. Subclasses override getCommitInfo to skip the prompt.
 */
package com.fenlefen.rr.util;

import com.fenlefen.rr.VersionInfo;
import com.fenlefen.rr.Versionable;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DefaultCommitHandler {
    protected VersionInfo getCommitInfo() {
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        try {
            System.out.println("Enter versioning information for the retrieved content. Enter no comment to abort.");
            System.out.println("Comment: ");
            String comment = in.readLine();
            // End of input or an empty comment returns null, which makes getNewVersions return an
            // empty map.
            if (comment == null || comment.length() == 0) return null;
            System.out.println("User: ");
            String user = in.readLine();
            return new VersionInfo(user, comment, "", System.currentTimeMillis());
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Takes the first listed version as the latest and adds one, so "3" gives "4"; a non-numeric
     * version makes Integer.valueOf throw NumberFormatException.
     */
    private String inc(List<VersionInfo> oldversions) {
        if (oldversions == null || oldversions.size() ==0) return "1";
        return ""+(Integer.valueOf(oldversions.get(0).version) + 1);
    }

    public Map<Versionable,VersionInfo> getNewVersions(Map<Versionable,List<VersionInfo>> oldVersions) {
        Map<Versionable,VersionInfo> newVersions = new HashMap<Versionable,VersionInfo>();
        VersionInfo commitInfo = getCommitInfo();
        if (commitInfo == null) return newVersions;
        for (Versionable v : oldVersions.keySet()) {
            List<VersionInfo> vlist = oldVersions.get(v);
            String newVer = inc(vlist);
            newVersions.put(v, new VersionInfo(commitInfo.creator, commitInfo.comment, newVer, commitInfo.timestamp));
        }
        return newVersions;
    }
}
