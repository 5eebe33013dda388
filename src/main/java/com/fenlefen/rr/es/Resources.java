/*
 * Keeps an in-memory index of URI maps, resource sets, payloads and version tags. URI maps are
 * held twice: in lists keyed by the location's string form, and singly by id. addMap and removeMap
 * update both, so lookups by location, by id, and by location plus blob fingerprint agree. Tags
 * are grouped per versionable id in sorted sets, and clear empties every map at once.
 */
package com.fenlefen.rr.es;

import com.fenlefen.rr.Payload;
import com.fenlefen.rr.ResourceSet;
import com.fenlefen.rr.URIMap;
import com.fenlefen.rr.VersionInfo;
import com.fenlefen.rr.Versionable;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

public class Resources {
    Map<String,Payload> blobs = new HashMap<String,Payload>();
    Map<String,ResourceSet> sets = new HashMap<String,ResourceSet>();
    /**
     * For each versionable id, tags are kept in a TreeSet, so their order follows VersionInfo's
     * natural ordering and equal entries collapse into one.
     */
    private Map<String,SortedSet<VersionInfo>> tagsPerResourceID = new HashMap<String,SortedSet<VersionInfo>>();
    private Map<String,List<URIMap>> uriMapListsPerLocation = new HashMap<String,List<URIMap>>();
    private Map<String,URIMap> uriMapsPerID = new HashMap<String,URIMap>();

    public void clear() {
        blobs.clear();
        sets.clear();
        tagsPerResourceID.clear();
        uriMapListsPerLocation.clear();
        uriMapsPerID.clear();
    }

    /**
     * An unknown location yields a new empty list that is not stored, so callers can iterate
     * without a null check, but adding to it changes nothing.
     */
    List<URIMap> getMaps(String uri) {
        List<URIMap> list = uriMapListsPerLocation.get(uri);
        if (list == null) {
            list = new ArrayList<URIMap>();
        }
        return list;
    }

    public void addMap(URIMap map) {
        // Adding a map whose id is already indexed appends a second list entry, while the id index
        // keeps only the newer map.
        List<URIMap> l = uriMapListsPerLocation.computeIfAbsent(map.location.toString(), k -> new ArrayList<URIMap>());
        l.add(map);
        uriMapsPerID.put(map.id, map);
    }

    /**
     * Returns the HashMap's live key view, so later additions and removals show through it.
     */
    public Set<String> getURIs() { return uriMapListsPerLocation.keySet(); }

    public String getURIforID(String urimapID) {
        URIMap map = getURIMapForID(urimapID);
        return map == null ? null : map.location.toString();
    }
    public URIMap getURIMapForID(String urimapID) {
        return uriMapsPerID.get(urimapID);
    }
    public boolean containsMap(String id) { return getURIMapForID(id) != null; }

    /**
     * Scans every location list, iterating a copy so the original can be edited. It removes the
     * first map with this id and drops the location key once its list is empty, so getURIs stops
     * reporting that location.
     */
    public URIMap removeMap(String id) {
        for (String key : uriMapListsPerLocation.keySet()) {
            List<URIMap> list = uriMapListsPerLocation.get(key);
            for (URIMap m : new ArrayList<URIMap>(list)) {
                if (m.id.equals(id)) {
                    list.remove(m);
                    uriMapsPerID.remove(id);
                    if (list.size() == 0) {
                        uriMapListsPerLocation.remove(key);
                    }
                    return m;
                }
            }
        }
        return null;
    }

    public Collection<ResourceSet> getResourceSetsForPrimaryURIMap(String uriMapID) {
        Set<ResourceSet> resourceSets = new HashSet<ResourceSet>();
        for (ResourceSet rs : sets.values()) {
            if (rs.getPrimaryURIMapID().equals(uriMapID)) {
                resourceSets.add(rs);
            }
        }
        return resourceSets;
    }

    public void addTag(VersionInfo vi) {
        SortedSet<VersionInfo> set = tagsPerResourceID.get(vi.getVersionableID());
        if (set == null) {
            set = new TreeSet<VersionInfo>();
            tagsPerResourceID.put(vi.getVersionableID(), set);
        }
        set.add(vi);
    }


    public void removeTag(VersionInfo vi) {
        SortedSet<VersionInfo> set = tagsPerResourceID.get(vi.getVersionableID());
        set.remove(vi);
    }

    public List<VersionInfo> getTagsForVersionable(Versionable v) {
        SortedSet<VersionInfo> set = tagsPerResourceID.get(v.id);
        List<VersionInfo> l = new ArrayList<VersionInfo>();
        if (set != null) {
            l.addAll(set);
        }
        return l;
    }


    /**
     * Returns the first map at this location whose blobID equals the fingerprint, else null.
     */
    public URIMap getMapForURI(URI loc, String fingerprint) {
        List<URIMap> m = getMaps(loc.toString());
        if (m != null) {
            for (URIMap map : m) {
                if (map.blobID.equals(fingerprint))  return map;
            }
        }
        return null;
    }
}
