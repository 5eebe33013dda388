/*
 * Keeps a repository of content blobs, URI-to-blob maps, sets of maps and version tags in memory
 * as two layers, committed and staged, with an entity store behind them. Construction finds the
 * four group entities and loads their contents into the committed layer. The create methods add
 * only to the staged layer, and lookups check the committed layer before the staged one. A commit
 * writes the chosen staged items to the store in the order blobs, maps, sets, tags, and moves each
 * item written into the committed layer. Reset, reload, delete and export work on the store and on
 * the committed layer.
 */
package com.fenlefen.rr.es;

import com.fenlefen.es.ESPK;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.es.Field;
import com.fenlefen.es.Value;
import com.fenlefen.es.util.ShorthandKeyFinder;
import com.fenlefen.rr.Hasher;
import com.fenlefen.rr.IResourceDAO;
import com.fenlefen.rr.Payload;
import com.fenlefen.rr.ResourceSet;
import com.fenlefen.rr.URIMap;
import com.fenlefen.rr.VersionInfo;
import com.fenlefen.rr.Versionable;
import com.fenlefen.trace.Trace;

import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

public class ESResourceDAO implements IResourceDAO {
    /**
     * Derives the ids of new maps and sets, and recomputes the ids of loaded ones so that
     * mismatches can be logged.
     */
    private Hasher hasher = new Hasher();

    private final EntityStore store;
    private final ShorthandKeyFinder shkf;
    /**
     * Mirrors what the store holds and is filled by load and commit; staging holds what has been
     * created or loaded with stage set since the last commit, rollback, reset or reload.
     */
    private Resources res = new Resources();
    private Resources staging = new Resources();

    /**
     * Group entities under which commit adds new children and whose children reset deletes; the
     * constructor sets all four.
     */
    private ESPK blobsPK,
                 mapsPK,
                 setsPK,
                 tagsPK;

    /**
     * Loads with stage false, so every blob, map, set and tag goes straight into the committed
     * layer; the finally block keeps the trace indent balanced even when a lookup throws.
     */
    public ESResourceDAO(EntityStore es) throws EntityStoreException {
        Trace.debug("Initializing ES-based Resource DAO...");
        Trace.indentEnter();

        try {
            this.store = es;
            this.shkf = new ShorthandKeyFinder(store);
            this.blobsPK = shkf.getEntity("/[ResourceRepository]/[ResourceBlobGroup]").getPK();
            this.mapsPK = shkf.getEntity("/[ResourceRepository]/[ResourceMapGroup]").getPK();
            this.setsPK = shkf.getEntity("/[ResourceRepository]/[ResourceSetGroup]").getPK();
            this.tagsPK = shkf.getEntity("/[ResourceRepository]/[ResourceTagGroup]").getPK();

            load(this.shkf, this.blobsPK, this.tagsPK, false);
        } finally {
            Trace.indentLeave();
        }

        Trace.debug("...ES-based Resource DAO initialized.");
    }

    /**
     * With stage true, another store's contents end up in the staging layer, where commit can
     * later write them into this DAO's store; only that store's blob and tag groups are resolved
     * here, since maps and sets are read by absolute path.
     */
    public void loadFromStore(EntityStore es, boolean stage){
    	ShorthandKeyFinder shkf = new ShorthandKeyFinder(es);
    	ESPK blobsPK = shkf.getEntity("/[ResourceRepository]/[ResourceBlobGroup]").getPK();
    	ESPK tagsPK = shkf.getEntity("/[ResourceRepository]/[ResourceTagGroup]").getPK();
    	    	
        load(shkf, blobsPK, tagsPK, stage);
    }

    /**
     * Makes four passes, in the order blobs, maps, sets, tags, and each item goes into staging or
     * the committed layer according to stage. In staging mode only blobs are checked against the
     * committed layer; maps, sets and tags are staged even if already committed.
     */
    private void load(ShorthandKeyFinder shkf, ESPK blobsPK, ESPK tagsPK, boolean stage) throws EntityStoreException {
        for (Entity e : shkf.getEntities(blobsPK, "[ResourceBlob]")) {
            String id = e.getStringValue("ID");

            //When staging, blobs already present in the committed resources are skipped
            if (stage && this.res.blobs.containsKey(id))
            	continue;
            
            String type = e.getStringValue("type");
            String encoding = e.getStringValue("encoding");
            byte[] content = e.getBinaryValue("content");

            Payload.Type ptype;

            // An unknown or missing type name falls back to a plain blob and is logged, so one bad
            // entity does not abort the whole load.
            try {
                ptype = Payload.Type.valueOf(type);
            } catch (Exception ex) {
                ptype = Payload.Type.blob;
                Trace.error(String.format("Invalid payload type for Resource: %s [%s], using %s instead", type, id, ptype), ex);
            }

            Payload p = new Payload(id, ptype, encoding, content);

            // Staged blobs go through createPayload, which keys them by fingerprint; committed
            // ones are keyed by the entity's ID.
            if (stage){
            	createPayload(p);
            } else
            	this.res.blobs.put(id, p);
        }
        Trace.debug("loaded blobs.");

        for (Entity e : shkf.getEntities("/[ResourceRepository]/[ResourceMapGroup]/[ResourceMap]")) {
            URIMap map = createURIMap(e);
            // A hash mismatch is only logged, and the map is still kept.
            validate(map);
            
            if (stage){
            	this.staging.addMap(map);
	            
            } else
            	this.res.addMap(map);
        }
        Trace.debug("loaded maps.");

        for (Entity e : shkf.getEntities("/[ResourceRepository]/[ResourceSetGroup]/[ResourceSet]")) {
            String id = e.getStringValue("ID");

            // The primary map id stays first and linked ids follow in entity order; commit writes
            // the first id back as primaryMapID, so the order survives a round trip, and the
            // validating hash is taken over this same ordered list.
            List<String> ids = new ArrayList<String>();
            ids.add(e.getStringValue("primaryMapID"));

            // The multi-valued linkedMapID field is optional, so a set with one member has only
            // its primary id.
            if (e.containsKey("linkedMapID")) {
                for (String s : e.getStringValues("linkedMapID")) {
                    ids.add(s);
                }
            }

            ResourceSet rs = new ResourceSet(id, ids);
            validate(rs, ids);

            if (stage){
            	this.staging.sets.put(id, rs);
            }else
            	this.res.sets.put(id, rs);
        }
        Trace.debug("loaded resources.");

        for (Entity e : shkf.getEntities(tagsPK, "[VersionInfo]")) {

           VersionInfo vi = getVersionInfo(e);
           if (stage)
        	   this.staging.addTag(vi);
           else
        	   this.res.addTag(vi);
        }
        Trace.debug("loaded tags.");
    }

    /**
     * Recomputes the set id from the ordered member ids and logs a mismatch without rejecting the
     * set.
     */
    private void validate(ResourceSet rs, List<String> ids) {
        String genid = hasher.hashResourceList(ids);
        if (!genid.equals(rs.id)) {
            Trace.error("Resource Set " + rs.id + " should be " + genid);
        }
    }

    private void validate(URIMap map) {
        String genid = hasher.hashURIMap(map.location.toString(), map.blobID);
        if (!genid.equals(map.id)) {
            Trace.error("Map " + map.id + " should be " + genid);
        }
    }

    /**
     * The locked flag is copied from the entity onto the new map; a URI that fails to parse is
     * rethrown with the entity key and the raw text.
     */
    private URIMap createURIMap(Entity e) throws EntityStoreException {
        String id = e.getStringValue("ID");
        String uristr = e.getStringValue("uri");
        String blobID = e.getStringValue("blobID");

        boolean locked = e.getBooleanValue("locked");

        try {
           URI uri = new URI(uristr);
           URIMap map = new URIMap(id, uri, blobID);
           map.setLocked(locked);
           return map;
        } catch (URISyntaxException e1) {
            throw new EntityStoreException("Entity " + e.getPK() + " failed to yield a valid URI: {" + uristr + "}");
        }
    }

    /**
     * Returns null when neither layer holds the fingerprint.
     */
    @Override
    public Payload getPayload(String fingerprint)  {
       Payload p = this.res.blobs.get(fingerprint);
       
       if (p == null) {
    	   p = this.staging.blobs.get(fingerprint);
       }
       return p;
    }

    /**
     * A staged payload with the same fingerprint is replaced; it is written to the store only if a
     * commit names it through a map's blobID.
     */
    @Override
    public void createPayload(Payload p) {
       this.staging.blobs.put(p.fingerprint, p);
    }

    /**
     * Staging is consulted only when the committed lookup returns null, and an empty list stands
     * in for a null from both layers.
     */
    @Override
    public List<URIMap> getMaps(URI loc) {
       List<URIMap> m = this.res.getMaps(loc.toString());
       
       if (m == null)
    	   m = this.staging.getMaps(loc.toString());
       
	return (m == null) ? new ArrayList<URIMap>(0) : m;
    }

    @Override
    public URIMap getMap(URI loc, String fingerprint) {
        URIMap map = this.res.getMapForURI(loc, fingerprint);
        if (map == null)
        	map = this.staging.getMapForURI(loc, fingerprint);
        return map;
    }

    /**
     * The id is a hash of the location string and the fingerprint, so creating the same pair again
     * yields the same id and replaces the staged entry.
     */
    @Override
    public URIMap createMap(URI loc, String fingerprint) {
	String id = hasher.hashURIMap(loc.toString(), fingerprint);

	URIMap m = new URIMap(id, loc, fingerprint);
	this.staging.addMap(m);
	return m;
    }

    /**
     * Hashes the list the same way createResourceSet does, so a list with the same maps in the
     * same order finds the set in either layer.
     */
    @Override
    public ResourceSet getResourceSet(List<URIMap> v) {
        String fingerprint = getFingerprint(v);
        ResourceSet rs = this.res.sets.get(fingerprint);
        if (rs == null) {
        	rs = this.staging.sets.get(fingerprint);
        }
        return rs;
    }

    private String getFingerprint(List<URIMap> v) {
        return hasher.hashResourceList(v);
    }

    /**
     * The first map in v becomes the primary map when the set is committed.
     */
    @Override
    public ResourceSet createResourceSet(List<URIMap> v) {
        String id = getFingerprint(v);

        List<String> urimapIDs = new ArrayList<String>();
        for (URIMap m : v) {
           urimapIDs.add(m.id);
        }
        ResourceSet rs = new ResourceSet(id, urimapIDs);

        this.staging.sets.put(id, rs);

        return rs;
    }

    /**
     * Any Versionable other than a URIMap is treated as a ResourceSet; its history is looked up
     * through the URI of its primary map, and a URI found in neither layer gives an empty list.
     */
    @Override
    public List<VersionInfo> getHistory(Versionable v) {
        if (v instanceof URIMap) {
            return getResourceHistory(((URIMap) v).location.toString());
        }

        String uriMapID = ((ResourceSet) v).getPrimaryURIMapID();

        String uri = this.res.getURIforID(uriMapID);
        if (uri == null) uri = this.staging.getURIforID(uriMapID);

        return getResourceSetHistory(uri);
    }

    /**
     * Only committed maps and tags are searched; the TreeSet orders tags by VersionInfo's natural
     * ordering and drops those that compare equal.
     */
    @Override
    public List<VersionInfo> getResourceHistory(String uri) {
        SortedSet<VersionInfo> set = new TreeSet<VersionInfo>();

        for (URIMap map : this.res.getMaps(uri)) {
            set.addAll(this.res.getTagsForVersionable(map));
        }

	return new ArrayList<VersionInfo>(set);
    }

    /**
     * Collects every committed set whose primary map sits at this URI, across all blob versions of
     * that URI, then merges their tags into one sorted list; a null URI gives an empty list.
     */
    @Override
    public List<VersionInfo> getResourceSetHistory(String uri) {
        SortedSet<VersionInfo> set = new TreeSet<VersionInfo>();

        if (uri != null) {

            Set<ResourceSet> rses = new HashSet<>();
            
        	Trace.debug("Looking for previous ResourceSets with primary uri: " + uri);
        	for (URIMap map : this.res.getMaps(uri)) {
        		
        		for (ResourceSet rs : this.res.getResourceSetsForPrimaryURIMap(map.id)) {
        			Trace.debug("Found RS: " + rs.id);
        			rses.add(rs);
        		}
        	}

        	Trace.debug("Looking for previous tags for retrieved resource sets...");
        	for (ResourceSet rs : rses) {
        		set.addAll(this.res.getTagsForVersionable(rs));
        	}
        }

	return new ArrayList<VersionInfo>(set);
    }

    /**
     * Returns staged sets and maps whose ids are not already committed; blobs are not listed
     * because commit picks them up through a map's blobID. For example, with staged sets {A, B}
     * and committed sets {B}, only A is returned.
     */
    @Override
    public Collection<Versionable> getCommittableResources() {

        Set<String> diffSets = new HashSet<String>(this.staging.sets.keySet());

        diffSets.removeAll(this.res.sets.keySet());

        Set<Versionable> v = new HashSet<Versionable>();
        for (String id : diffSets) {
            v.add(this.staging.sets.get(id));
        }



        // Flattens the committed maps by id so they can be subtracted from the staged ones.
        Map<String, URIMap> currentMaps = new HashMap<String, URIMap>();
        for (String uri : this.res.getURIs()) {
            for (URIMap m : this.res.getMaps(uri)) {
                currentMaps.put(m.id, m);
            }
        }

        Map<String, Versionable> stagedMaps = new HashMap<String, Versionable>();
        for (String uri : this.staging.getURIs()) {
            for (URIMap m : this.staging.getMaps(uri)) {
                stagedMaps.put(m.id, m);
            }
        }

        Set<String> diffMaps = new HashSet<String>(stagedMaps.keySet());

        diffMaps.removeAll(currentMaps.keySet());

        for (String id : diffMaps) {
            v.add(stagedMaps.get(id));
        }

        return v;
    }

    @Override
    public List<VersionInfo> getTags(Versionable v) {
        return this.res.getTagsForVersionable(v);
    }

    private VersionInfo getVersionInfo(Entity e) {
        VersionInfo vi = new VersionInfo(e.getStringValue("creator"), e.getStringValue("comment"), e.getStringValue("version"), e.getLongValue("timestamp"));
        vi.setVersionableID(e.getStringValue("resourceID"));
        return vi;
    }

    @Override
    public void commit(Map<Versionable, VersionInfo> newVersions) {
        // Holds every id that still has to be written: each versionable's id plus, for maps, its
        // blob id. Each phase below removes what it writes, so any id left at tag time was not
        // found in staging.
        Set<String> committables = new HashSet<>();

        for (Versionable v : newVersions.keySet()) {
            committables.add(v.id);
            if (v instanceof URIMap) {
            	committables.add(((URIMap)v).blobID);
            }
        }

		// A failure to start a transaction is taken to mean the store lacks them, and the writes
		// go ahead one by one; store.commit is called only when a transaction was started.
		boolean doesTransactions = false;
        try {
			this.store.startTransaction();
			doesTransactions = true;
		} catch (EntityStoreException uoe) {
			Trace.debug("Transactions are not supported - proceeding anyway...");
		}
        try {

        	// Iterates over a copy because the loop removes entries from staging.blobs.
        	for (Payload p : new ArrayList<Payload>(this.staging.blobs.values())) {
           		if (!committables.contains(p.fingerprint)) continue;

           		Entity blob = new Entity(this.store.getTypeForName("ResourceBlob"));
           		blob.setStringField("ID", p.fingerprint);
           		// The encoding field is written only when the payload has one.
           		if (p.encoding != null) {
           			blob.setStringField("encoding", p.encoding);
           		}
           		blob.setStringField("type", p.type.name());
           		blob.setBinaryValue("content", p.data);

           		this.store.addEntity(this.blobsPK, blob);

           		this.res.blobs.put(p.fingerprint, p);
           		this.staging.blobs.remove(p.fingerprint);

           		committables.remove(p.fingerprint);
           	}

           	// Copies both the URI list and each map list, since removeMap changes staging while
           	// the loop runs.
           	for (String uri : new ArrayList<String>(this.staging.getURIs())) {
                List<URIMap> sl = new ArrayList<URIMap>(this.staging.getMaps(uri));
                for (URIMap m : sl) {
                    if (!committables.contains(m.id)) continue;

                    Entity map = new Entity(this.store.getTypeForName("ResourceMap"));
                    map.setStringField("ID", m.id);
                    map.setStringField("blobID", m.blobID);
                    map.setStringField("uri", m.location.toString());

                    this.store.addEntity(this.mapsPK, map);
                    this.res.addMap(m);
                    this.staging.removeMap(m.id);

                    committables.remove(m.id);
                }
            }


        	// Runs after the maps phase, so a map committed earlier in this same call counts as
        	// committed. A set with any uncommitted member is skipped with an error, stays in
        	// staging, and keeps its id in committables, so its tag is skipped too.
        	sets: for (ResourceSet rs : new ArrayList<ResourceSet>(this.staging.sets.values())) {
               if (!committables.contains(rs.id)) continue;

                for (String id : rs.urimapIDs) {
            	   if (!this.res.containsMap(id)) {
        		   Trace.error("ResourceSet not committed (" + rs + ") due to one of its URIMaps having not been committed: " + id);
        		   continue sets;
        	       }
                }

                Entity set = new Entity(this.store.getTypeForName("ResourceSet"));
                set.setStringField("ID", rs.id);

                // The first id fills primaryMapID and each later id is appended to the
                // multi-valued linkedMapID field, in the order load reads them back.
                for (String id : rs.urimapIDs) {
                   if (set.getField("primaryMapID") == null) {
                      set.setStringField("primaryMapID", id);
                      continue;
                   }

                   Field f = set.getField("linkedMapID");
                   if (f == null) {
		       set.setStringField("linkedMapID", id);
		   } else {
		       f.addValue(new Value(id));
		   }
                }

                this.store.addEntity(this.setsPK, set);
                this.res.sets.put(rs.id, rs);
                this.staging.sets.remove(rs.id);

                committables.remove(rs.id);
           	}

        	// A versionable that was already committed, and so was never in staging, keeps its id
        	// in committables and gets no new tag here.
        	for (Versionable v : newVersions.keySet()) {

           		if (committables.contains(v.id)) {
        		Trace.error("Couldn't find a resource to commit in staging for versionable: " + v + " - not tagging.");
        		continue;
           		}

           		// A set is tagged only once it is present in the committed sets.
           		if (v instanceof ResourceSet) {
           			if (this.res.sets.get(v.id) == null) {
           				continue;
           			}
           		}

           		Trace.debug("Committing tag for { " + v + " }");

           		// Map tags and set tags use different entity types; getPKsForResourceSets searches
           		// for each type separately.
           		Entity vinfo = (v instanceof URIMap) ? new Entity(this.store.getTypeForName("ResourceTag")) : new Entity(this.store.getTypeForName("ResourceSetTag"));

           		vinfo.setStringField("resourceID", v.id);

           		VersionInfo i = newVersions.get(v);
           		// Tags the caller's VersionInfo with the versionable id before its ID is read and
           		// written.
           		i.setVersionableID(v.id);
           		vinfo.setFields(
           				new Object[][] {
           						{ "ID", i.getID() },
           						{ "comment", i.comment },
           						{ "creator", i.creator },
           						{ "version", i.version },
           						{ "timestamp", i.timestamp }
           				}
           				);

           		this.store.addEntity(this.tagsPK, vinfo);

           		// The committed tag is rebuilt from the new entity by the same conversion that
           		// load uses.
           		this.res.addTag(getVersionInfo(vinfo));
        	}

           	if (doesTransactions) {
        		this.store.commit();
        	}

        } catch (EntityStoreException ese) {
           // Any store failure becomes a RuntimeException; items already moved into the committed
           // layer before the failure stay there.
           Trace.error(ese);
           throw new RuntimeException("Failure committing new versions", ese);
        }
    }

    @Override
    public Collection<Versionable> getStagedResources() {
        Set<Versionable> staged = new HashSet<>();

        staged.addAll(this.staging.sets.values());
        for (String uri : this.staging.getURIs()) {
            staged.addAll(this.staging.getMaps(uri));
        }

        return staged;
    }

    @Override
    public void rollback() {
        // Drops staged items only; neither the store nor the committed layer is touched.
        this.staging.clear();
    }

    @Override
    public Collection<URI> getTrackedURIs() {
    	Collection<URI> uris = new HashSet<URI>();
    	for (String s : this.res.getURIs()) {
    		try {
    			uris.add(new URI(s));
    		} catch (URISyntaxException e) {
    			throw new RuntimeException("Couldn't convert string to uri: " + s);
    		}
    	}
        return uris;
    }
    
    @Override
    public Collection<ResourceSet> getTrackedSets() {
    	// Only committed sets are searched; staged ones are not visible here.
    	return this.res.sets.values();
    }

    @Override
    public URIMap getURIMap(String mapID) {

        URIMap map = this.res.getURIMapForID(mapID);
        if (map == null) {
           map = this.staging.getURIMapForID(mapID);
           if (map == null) {
              throw new RuntimeException("Unknown urimap for id: " + mapID);
           }
        }

        return map;
    }

    @Override
    public void setURILock(Set<URIMap> lockmaps, boolean locked) {
        for (URIMap map : lockmaps) {
            Trace.debug((locked ? "Locking" : "Unlocking") + " URIMap [" + map.id + "]");
            try {
                Entity e = shkf.getEntity("/[ResourceRepository]/[ResourceMapGroup]/[ResourceMap]ID=" + map.id);
                e.setBooleanField("locked", locked);
                this.store.updateEntity(e);
                map.setLocked(locked);
            } catch (EntityStoreException ese) {
                Trace.error(ese);
                throw new RuntimeException("Failure retrieving urimap for id " + map.id, ese);
            }
        }
    }

    @Override
    public ResourceSet getResourceSet(String id) {
        return this.res.sets.get(id);
    }

    @Override
    public Collection<URIMap> getMaps(Payload.Type type) {
       Collection<URIMap> col = new ArrayList<URIMap>();
       for (String loc : this.res.getURIs()) {
          List<URIMap> maps = this.res.getMaps(loc);

          for (URIMap map : maps) {
             Payload p = this.res.blobs.get(map.blobID);
             if (p.type.equals(type)) {
                col.add(map);
             }
          }
       }
       return col;
    }

    @Override
    public void reset() {

    	boolean doesTransactions = false;
    	try {
    		this.store.startTransaction();
    		doesTransactions = true;
    	} catch (EntityStoreException uoe) {
    		Trace.debug("Transactions are not supported - proceeding anyway...");
    	}
    	try {
    		for (ESPK pk : this.store.listChildren(this.tagsPK, null)) {
    			this.store.deleteEntity(pk);
    		}

    		for (ESPK pk : this.store.listChildren(this.setsPK, null)) {
    			this.store.deleteEntity(pk);
    		}

    		for (ESPK pk : this.store.listChildren(this.mapsPK, null)) {
    			this.store.deleteEntity(pk);
    		}

    		for (ESPK pk : this.store.listChildren(this.blobsPK, null)) {
    			this.store.deleteEntity(pk);
    		}

    		if (doesTransactions) {
    			this.store.commit();
    		}
    		this.res.clear();
    		this.staging.clear();
    	} catch (EntityStoreException ese) {
    		Trace.error(ese);
    		throw new RuntimeException("Problem resetting RR store", ese);
    	}
    }

   public void reload() {
       // Discards staged work as well as the committed layer, then reloads only committed data
       // from this DAO's store.
       try {
           this.res.clear();
           this.staging.clear();
           load(this.shkf, this.blobsPK, this.tagsPK, false);
        } catch (EntityStoreException ese) {
            Trace.error(ese);
            throw new RuntimeException("Problem reloading RR store", ese);
        }
    }

    @Override
    public Map<String, Payload> getAllPayloads(){
    	// A shallow copy, so callers can change the map without altering the committed key set;
    	// the payload objects are shared.
    	return new HashMap<String, Payload>(this.res.blobs);
    }

    /**
     * For each set id it collects the set entity, its set tags, and for each member map the map
     * entity, its map tags and the blob named by the map's blobID. An unknown id throws before any
     * store lookup, and a repeated id is skipped because its set key is already present.
     */
    public Collection<ESPK> getPKsForResourceSets(String... resourceSetIDs) throws EntityStoreException {
    	Set<ESPK> pks = new HashSet<ESPK>();

    	for (String rsid : resourceSetIDs) {

    		ResourceSet rs = this.res.sets.get(rsid);

    		if (Trace.isDebugEnabled() && this.res.sets.containsKey(rsid)) {
    			Trace.debug("ResourceSet contains key ID [" + rsid + "]" + (rs == null ? " with 'null' object value" : ""));
    		}
    		
    		if (rs == null) {
    			throw new IllegalArgumentException("ResourceSet for ID [" + rsid + "] is unknown");
    		}

    		// The set entity is searched by ID under the set group, e.g. the query
    		// "[ResourceSet]ID=" followed by the set id.
    		ESPK rsPK = this.shkf.getEntity(this.setsPK, "[ResourceSet]ID=" + rsid).getPK();

    		if (!pks.contains(rsPK)) {
    			pks.add(rsPK);
    			
    			for (Entity tag : this.shkf.getEntities(this.tagsPK, "[ResourceSetTag]resourceID=" + rsid)) {
    				pks.add(tag.getPK());
    			}

    			for (String mapID : rs.urimapIDs) {
    				Entity map = this.shkf.getEntity(this.mapsPK, "[ResourceMap]ID=" + mapID);
    				pks.add(map.getPK());
    				
    				for (Entity tag : this.shkf.getEntities(this.tagsPK, "[ResourceTag]resourceID=" + mapID)) {
    					pks.add(tag.getPK());
    				}

    				pks.add(this.shkf.getEntity(this.blobsPK, "[ResourceBlob]ID=" + map.getStringValue("blobID")).getPK());
    			}	
    		}
    	}

    	return pks;
    }

    public void exportResourceSets(OutputStream os, String... resourceSetIDs) throws EntityStoreException {

    	Collection<ESPK> pks = getPKsForResourceSets(resourceSetIDs);

    	// With no set ids given the key set is empty and nothing at all is written to the stream.
    	if (pks.size() > 0) {
    		String preamble = "<!-- \n    ResourceRepository export from " + getClass().getCanonicalName() + " on " + new SimpleDateFormat("dd MMM yyyy HH:mm:ss").format(new Date()) + " GMT -->\n";

    		try {
    			// A failure writing the header is rethrown as an EntityStoreException.
    			os.write(preamble.getBytes(StandardCharsets.UTF_8));
    		} catch (Throwable u) {
    			throw new EntityStoreException("Couldn't write header", u);
    		}
    		this.store.exportContents(os, pks, 138);
    	}
    }
    
	@Override
	public void deleteResources(Set<String> rsIDs, Set<String> mapIDs, Set<String> blobIDs) {

		boolean doesTransactions = false;
		try {
			this.store.startTransaction();
			doesTransactions = true;
		} catch (EntityStoreException uoe) {
			Trace.debug("Transactions are not supported - proceeding anyway...");
		}
		try {

			for (String resID : rsIDs) {

				// An id absent from the store is logged by deleteItem and still removed from
				// memory.
				deleteItem(this.setsPK, "[ResourceSet]ID=", resID);
				this.res.sets.remove(resID);
			}

			for (String mapID : mapIDs) {
				deleteItem(this.mapsPK, "[ResourceMap]ID=", mapID);
				this.res.removeMap(mapID);
			}

			for (String blobID : blobIDs) {
				deleteItem(this.blobsPK, "[ResourceBlob]ID=", blobID);
				this.res.blobs.remove(blobID);
			}

			if (doesTransactions) {
				this.store.commit();
			}
		} catch (EntityStoreException ese) {
			String str = "Problem removing tracking information";
			Trace.error(str, ese);
			throw new RuntimeException(str, ese);
		}

	}

	@Override
	public void deleteTags(Set<VersionInfo> vis){

		String vid = null;
		boolean doesTransactions = false;
		try {
			this.store.startTransaction();
			doesTransactions = true;
		} catch (EntityStoreException uoe) {
			Trace.debug("Transactions are not supported - proceeding anyway...");
		}
		try {
			for (VersionInfo vi : vis) {

				vid = vi.getID();
				// Tags are looked up under the VersionInfo type in the tag group, the same type
				// load reads.
				deleteItem(this.tagsPK, "[VersionInfo]ID=", vid);
				this.res.removeTag(vi);

			}

			if (doesTransactions) {
				this.store.commit();
			}

		} catch (EntityStoreException e) {
			String str = "Failure deleting version info for tag ID:" + vid;
			Trace.error(str, e);
			throw new RuntimeException(str, e);
		}

	}

	private void deleteItem(ESPK groupPK, String stem, String id) throws EntityStoreException{

		Entity e = this.shkf.getEntity(groupPK, stem + id);

		if (e != null)
			this.store.deleteEntity(e.getPK());
		else
			Trace.error("RR Deletion failed - Unknown item: " + stem + id);

	}
}
