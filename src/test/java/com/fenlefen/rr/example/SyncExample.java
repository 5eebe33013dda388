/*
 * Loads an entity store from the ResourceRepository.xml resource and wraps it in a
 * ResourceRepository through an ESResourceDAO. It then syncs the location given as the first
 * argument and prints the primary type and location, plus each mapped location with its resource
 * type. The new versions from DefaultCommitHandler are committed. Each tracked root is then
 * printed with its revisions.
 */
package com.fenlefen.rr.example;

import com.fenlefen.es.EntityStore;
import com.fenlefen.rr.ResourceRepository;
import com.fenlefen.rr.ResourceResult;
import com.fenlefen.rr.URIMap;
import com.fenlefen.rr.VersionInfo;
import com.fenlefen.rr.Versionable;
import com.fenlefen.rr.es.ESResourceDAO;
import com.fenlefen.rr.util.DefaultCommitHandler;

import java.net.URI;
import java.util.Map;

/**
 * A caller's part: sync a location into an empty repository, show what was found,
 * tag it at the prompt, commit, and list what is tracked.
 * Arguments: LOCATION [USERNAME PASSWORD]
 */
public class SyncExample {
    public static void main(String[] args) throws Exception {
        // The resource name is resolved relative to ESResourceDAO's package, and init runs before
        // any other repository call.
        EntityStore store = new EntityStore(ESResourceDAO.class.getResourceAsStream("ResourceRepository.xml"));
        ResourceRepository rr = new ResourceRepository();
        rr.init(new ESResourceDAO(store));

        // Only args[0] is required, and with no arguments this throws
        // ArrayIndexOutOfBoundsException; missing credentials go in as null, so args {"loc", "u"}
        // passes username "u" and password null.
        ResourceResult result = rr.syncResource(args[0], args.length > 1 ? args[1] : null, args.length > 2 ? args[2] : null);
        System.out.println("Primary type: " + result.primaryResourceType);
        System.out.println("Primary location: " + result.primaryLocation);
        for (String mapID : result.resourceSet.urimapIDs) {
            // Each ID in the resource set is turned back into its URIMap, and that map into its
            // resource, to print the type.
            URIMap map = rr.getURIMapForID(mapID);
            System.out.println("  " + map.location + " (" + rr.getResource(map).type + ")");
        }

        Map<Versionable, VersionInfo> tags = new DefaultCommitHandler().getNewVersions(result.versionables);
        // An empty map from getNewVersions ends the run before commit, so nothing is committed and
        // no roots are listed.
        if (tags.isEmpty()) {
            System.out.println("Nothing committed.");
            return;
        }
        rr.commit(tags);
        for (URI root : rr.getTrackedRootResources()) {
            System.out.println("Tracked root: " + root);
            // Tracked roots come back as URIs, but getRootRevisions takes the root as a string.
            for (VersionInfo vi : rr.getRootRevisions(root.toString()))
                System.out.println("  version " + vi.version + ": " + vi.comment + " by " + vi.creator);
        }
    }
}
