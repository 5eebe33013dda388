/*
 * Fetches resources, stores their bytes as payloads keyed by a content hash, and maps each
 * location to the hash of its content. Type parsers call back into sync to pull in referenced
 * documents. Every location reached goes into one visited list, which the DAO turns into a
 * resource set. syncResource reports the set with the history of anything new. init must run
 * first, and it replaces any retriever set earlier. Locks stop mapped locations from being fetched
 * again, and renounce removes a root's data that no other set still uses.
 */
package com.fenlefen.rr;

import com.fenlefen.mime.ContentType;
import com.fenlefen.rr.Payload.Type;
import com.fenlefen.rr.util.IPayloadParser;
import com.fenlefen.rr.util.RRUtils;
import com.fenlefen.rr.util.TypeInfo;
import com.fenlefen.trace.Trace;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Resource Repository API entry point.
 *
 */
public class ResourceRepository {
	
	private IResourceDAO rdao;
	
	private IContentRetriever cr;
	
	private Hasher hasher;
	
	/**
	 * Ordered by type weight, so getType tries the parsers in this order and the lighter format
	 * claims a payload first.
	 */
	private Map<Type,IPayloadParser<?>> payloadParsers;
	
	public void init(IResourceDAO dao) {
		rdao = dao;	
		
		cr = new DefaultContentRetriever();
		hasher = new Hasher();
		
		registerPayloadParsers();
	}
	
	public void setContentRetriever(IContentRetriever icr) {
		if (icr == null) {
			throw new IllegalArgumentException("Content Retriever cannot be null");
		}
		
		cr = icr;
	}
        
	
	/**
	 * The comparator compares weight alone, so two types with equal weight share one entry and the
	 * later put replaces the earlier parser; a null type throws, which also makes get(null) fail.
	 */
	public void registerPayloadParsers() {
		payloadParsers = new TreeMap<Type,IPayloadParser<?>>(
				new Comparator<Type>() {
					public int compare(Type t1, Type t2) {
						if (t1 == null || t2 == null)
							throw new NullPointerException("Payload type must not be null");
						
						return t1.getWeight().compareTo(t2.getWeight());
					}});

		payloadParsers.put(Type.wsdl,new XMLPayloadParser(this));
        payloadParsers.put(Type.schema, new XMLPayloadParser(this));
		payloadParsers.put(Type.dtd,new XMLPayloadParser(this));
                
		// The XML parsers are always registered; the rest are added only when the VINSTDIR system
		// property is unset or lacks the given substring, and otherwise getType cannot try them.
		String vinstdir = System.getProperty("VINSTDIR");
		if (vinstdir == null || !vinstdir.contains("org.eclipse.osgi")) {
                payloadParsers.put(Type.wadl,new XMLPayloadParser(this));
                payloadParsers.put(Type.swagger12ResourceListing,new Swagger12ResourceListingPayloadParser(this));
                payloadParsers.put(Type.swagger20,new Swagger20PayloadParser(this));
                payloadParsers.put(Type.swagger10,new SwaggerPayloadParser(this));
                payloadParsers.put(Type.swagger11,new SwaggerPayloadParser(this));    
                payloadParsers.put(Type.swagger11ex,new SwaggerPayloadParser(this));    
                payloadParsers.put(Type.swagger12,new SwaggerPayloadParser(this));    
                payloadParsers.put(Type.oas30,new OAS30PayloadParser(this));
                payloadParsers.put(Type.graphql,new GraphQLPayloadParser(this));
		}
		
	}
	
	/**
	 * Delegates to the credentials overload with neither username nor password, so the content is
	 * fetched through the retriever.
	 */
	public ResourceResult syncResource(String loc) {
		return syncResource(loc,null,null);	
	}

	public ResourceResult syncResource(String loc, InputStream stream) {
		List<URIMap> v = new ArrayList<URIMap>();
		Set<URIMap> newMaps = new HashSet<URIMap>();
		URI uri = RRUtils.toURI(loc);
		
		if (Trace.isDebugEnabled()) {
			if (rdao.getMaps(uri).size() > 0)
				Trace.debug(String.format("Resource at '%s' already registered - resyncing...",loc));
			else
				Trace.debug(String.format("Registering resource at '%s'...",loc));
		}
		
		sync(null,uri,stream,null,newMaps,v);
		
		if (Trace.isDebugEnabled()) {
			Trace.debug("Visited:");
			Trace.indentEnter();

			for (URIMap m : v) {
				Trace.debug(m.toString());
			}
			
			Trace.indentLeave();
		}
		
		// A null answer from the DAO means no stored set matches these visited maps, so a new one
		// is built from them.
		ResourceSet rs = rdao.getResourceSet(v);
		
		boolean newRS = false;
		if (rs == null) {
			rs = rdao.createResourceSet(v);
			Trace.debug("New resourceset created");
			newRS = true;
		} else {
			Trace.debug("No changes found");
		}
		
		if (Trace.isDebugEnabled()) {
			Trace.debug("ResourceSet: " + rs.id);
		}
		// Stays null when nothing new was found and the set already has tags, so users of
		// ResourceResult must handle a null versionables map.
		Map<Versionable,List<VersionInfo>> vis = null;
		
		/* non-null only if new mappings or a new set were found,
		 * or the set has no tags yet.
		 */
		if (newMaps.size() > 0 || newRS  || rdao.getTags(rs).size() == 0) {
			vis = new HashMap<Versionable,List<VersionInfo>>();
			vis.put(rs, rdao.getHistory(rs));
			for (URIMap map : newMaps) {
				vis.put(map, rdao.getHistory(map));
			}
		}

		// The primary location is read from the stored map behind the set's primary ID, not from
		// loc, and sync records a map's location after any redirect.
		String primloc = getURIMapForID(rs.getPrimaryURIMapID()).location.toString();
		
		return new ResourceResult(rs,getPrimaryType(rs),vis, primloc);		
	}
	
	/**
	 * Checks that the location can be retrieved before doing any work; credentials reach the
	 * retriever as username and password properties, and either may be absent.
	 */
	public ResourceResult syncResource(String loc, String username, String password) {
		List<URIMap> v = new ArrayList<URIMap>();
		Set<URIMap> newMaps = new HashSet<URIMap>();
		URI uri = RRUtils.toURI(loc);
		cr.checkRetrievable(uri);
		
		if (Trace.isDebugEnabled()) {
			if (rdao.getMaps(uri).size() > 0)
				Trace.debug("Resource at '" + loc + "' already registered - resyncing...");
			else
				Trace.debug("Registering resource at '" + loc + "'...");
		}
		Properties props= new Properties();
		if (username != null)
			props.setProperty("username", username);
		if (password != null)
			props.setProperty("password", password);
		
		sync(null,uri,null, newMaps, v, props);
		
		if (Trace.isDebugEnabled()) {
			Trace.debug("Visited:");
			Trace.indentEnter();
			try {
				for (URIMap m : v) {
					Trace.debug(m.toString());
				}
			}
			finally {
				Trace.indentLeave();
			}
		}
		
		ResourceSet rs = rdao.getResourceSet(v);
		
		boolean newRS = false;
		if (rs == null) {
			rs = rdao.createResourceSet(v);
			Trace.debug("New resourceset created");
			newRS = true;
		} else {
			Trace.debug("No changes found");
		}
		
		if (Trace.isDebugEnabled()) {
			Trace.debug("ResourceSet: " + rs.id);
		}
		Map<Versionable,List<VersionInfo>> vis = null;
		
		/* non-null only if new mappings or a new set were found,
		 * or the set has no tags yet.
		 */
		if (newMaps.size() > 0 || newRS  || rdao.getTags(rs).size() == 0) {
			vis = new HashMap<Versionable,List<VersionInfo>>();
			vis.put(rs, rdao.getHistory(rs));
			for (URIMap map : newMaps) {
				vis.put(map, rdao.getHistory(map));
			}
		}

		String primloc = getURIMapForID(rs.getPrimaryURIMapID()).location.toString();
		
		return new ResourceResult(rs,getPrimaryType(rs),vis, primloc);		
	}
	
	public Collection<Versionable> getStagedResources() {
		return rdao.getStagedResources();
	}
	
	public void commit(Map<Versionable,VersionInfo> newVersions) {
		rdao.commit(newVersions);
	}
	
	public void rollback() {
		rdao.rollback();
	}

	/**
	 * Reads the caller's stream instead of using the retriever, does not resolve against a context
	 * and calls no parser, so only this one location is stored and visited.
	 */
	void sync(URI context, URI loc, InputStream stream, Type type, Set<URIMap> newMaps, List<URIMap> visited) {
		try {
			URIMap map;
			// skip locations that have already been visited
			for (Iterator<URIMap> iterator = visited.iterator(); iterator.hasNext();) {
				map = iterator.next();
				if (map.location.equals(loc))
					return;
			}

			List<URIMap> maps = rdao.getMaps(loc);
			URIMap lockedURI = null;
			// A location counts as locked only when the store holds exactly one mapping for it and
			// that mapping is locked; with several mappings it is fetched again.
			if (maps.size() == 1 && maps.get(0).isLocked())
				lockedURI = maps.get(0);

				if (lockedURI == null) {
				byte bytes[] = IOUtils.toByteArray(stream);
				RemoteResource r = new RemoteResource(loc, bytes, null);
				if (r.data.length == 0) 
					throw new RuntimeException("Zero-length data found for resource: " + loc.toString());
				loc = r.loc; // may have been redirected
				if (Trace.isDebugEnabled())
					Trace.debug("bytes: " + r.data.length + " content type: " + r.contentType + " from: " + r.loc);

				String enc = null;

				if (type == null) {
					// need to work out what it is
					TypeInfo<?> ti = getType(r, enc, null);
					type = ti.type;
					enc = ti.encoding;
				}

				// So now we've got a type and a resource. see if we've got the resource in the DB
				String fingerprint = hasher.hashBlob(r.data);
				// Payloads are shared by content hash, so identical bytes at two locations reuse
				// one payload, whose stored type and encoding stay as first recorded.
				Payload p = rdao.getPayload(fingerprint);
				if (p == null) {
					if (Trace.isDebugEnabled())
						Trace.debug("Creating new payload for " + loc);
					p = new Payload(fingerprint, type, enc, r.data);
					rdao.createPayload(p);
				} else {
					if (Trace.isDebugEnabled())
						Trace.debug("Found payload for " + loc + " : " + fingerprint);
				}

				// so now we need a URIMap
				URIMap map1 = rdao.getMap(loc, fingerprint);
				// A mapping pairs a location with a fingerprint, so changed content at a known
				// location gets a new mapping, and that is what newMaps reports.
				if (map1 == null) {
					map1 = rdao.createMap(loc, fingerprint);
					newMaps.add(map1); // track new mappings
					Trace.debug("New mapping recorded");
				}

				visited.add(map1);
			} else {
				if (Trace.isDebugEnabled())
					Trace.debug("Resource's URI is locked - not revisiting: '" + lockedURI.location + "'");
				visited.add(lockedURI);
			}

		}
		catch (Throwable t) {
			// Every failure, the zero-length check included, is logged and rethrown unchecked with
			// its cause, so one bad nested reference aborts the whole sync.
			Trace.error("Unable to retrieve content from "+loc, t);
			throw new RuntimeException(t.getMessage(),t);
		}
	}

	/**
	 * Resolves loc against the referring context and fetches it with the connection details. It
	 * stores the result, then lets the type's parser recurse through the same newMaps and visited
	 * collections.
	 */
	void sync(URI context, URI loc, Type type, Set<URIMap> newMaps, List<URIMap> visited, Properties conndets)  {
		try {
			loc = cr.resolve(context, loc);

			// skip locations that have already been visited
			URIMap map;
			// Scans visited by resolved location; returning here is what ends recursion on
			// repeated or cyclic references.
			for (Iterator<URIMap> iterator = visited.iterator(); iterator.hasNext();) {
				map = iterator.next();
				if (map.location.equals(loc))
					return;
			}

			List<URIMap> maps = rdao.getMaps(loc);
			URIMap lockedURI = null;
			if (maps.size() == 1 && maps.get(0).isLocked())
				lockedURI = maps.get(0);

			Payload p;
			if (lockedURI == null) {
				RemoteResource r = cr.getResource(context,loc,conndets);
				if (r.data.length == 0) {
					throw new RuntimeException("Zero-length data found for resource: " + loc.toString());
				}
				loc = r.loc; // may have been redirected
				if (Trace.isDebugEnabled())
					Trace.debug("bytes: " + r.data.length + " content type: " + r.contentType + " from: " + r.loc);

				String enc = null;
				ContentType ct = null;
				// With no charset parameter, text subtypes xml and yaml default to utf-8 and other
				// text types to ISO-8859-1: "text/plain" gives ISO-8859-1, while
				// "application/json" leaves enc null.
				if (r.contentType != null) {
					ct = (ContentType)ContentType.PARSER.parse(r.contentType);
					enc = (String)ct.get("charset");
					if (enc == null && !StringUtils.isEmpty(ct.getType())) {
						if ("text".equals(ct.getMainType())) 
							enc = !ct.getSubType().equals("xml") && !ct.getSubType().equals("yaml") ? "ISO-8859-1" : "utf-8";
					}
				}
				// A type passed in by the caller skips detection and keeps the content-type
				// encoding; detection replaces enc with the encoding the winning parser reports.
				if (type == null){
					// need to work out what it is
					TypeInfo<?> ti = getType(r,enc,ct);
					type = ti.type;
					enc = ti.encoding;
				}

				// So now we've got a type and a resource. see if we've got the resource in the DB
				String fingerprint = hasher.hashBlob(r.data);
				p = rdao.getPayload(fingerprint);
				if (p == null) {
					if (Trace.isDebugEnabled())
						Trace.debug("Creating new payload for " + loc);
					p = new Payload(fingerprint, type, enc, r.data);
					rdao.createPayload(p);
				} else {
					if (Trace.isDebugEnabled())
						Trace.debug("Found payload for " + loc + " : " + fingerprint);
				}

				// so now we need a URIMap
				URIMap map1 = rdao.getMap(loc, fingerprint);
				if (map1 == null) {
					map1 = rdao.createMap(loc, fingerprint);
					newMaps.add(map1); // track new mappings
					Trace.debug("New mapping recorded");
				}

				// Added before the parser runs, so a reference leading back here is stopped by the
				// scan above.
				visited.add(map1);
			} else {
				if (Trace.isDebugEnabled())
					Trace.debug("Resource's URI is locked - not revisiting: '" + lockedURI.location + "'");
				visited.add(lockedURI);
				// A locked location is not fetched again, but its stored payload and type are
				// loaded so its references are still followed below.
				p = rdao.getPayload(lockedURI.blobID);
				type = p.type;
			}
			// let the type's parser follow any external references in the payload
			if (!Type.blob.equals(type)) {
				// The blob type has no entry in the table, so only typed payloads reach this
				// lookup.
				payloadParsers.get(type).syncExternal(p, loc, newMaps, visited, conndets);
			}

		} catch (Throwable t) {
			Trace.error("Unable to retrieve content from "+loc, t);
			throw new RuntimeException(t.getMessage(),t);
		}
	}
	
	/**
	 * Returns the first parser result, in weight order, whose type is not blob, and parsers that
	 * throw are logged and skipped. If the first parser answers blob and the second swagger20, the
	 * payload is swagger20.
	 */
	@SuppressWarnings("unchecked")
	private TypeInfo<?> getType(RemoteResource r, String encoding, ContentType ct) throws UnsupportedEncodingException {
		Iterator<Entry<Type, IPayloadParser<?>>> it = payloadParsers.entrySet().iterator();
		while (it.hasNext()) {
			Entry<Type, IPayloadParser<?>> entry = it.next();
			try {
				TypeInfo<?> ti = entry.getValue().parse(r.loc,r.data,encoding, ct);
				if (!Type.blob.equals(ti.type)) return ti;
			}
			catch (Throwable t) {
				Trace.debug("Unable to parse payload",t);
			}
		}
		
		/* never parsable as anything other than binary */
		TypeInfo<Object> ti = new TypeInfo<Object>();
		// Reached when every parser throws or answers blob; the caller's encoding is kept.
		ti.type = Type.blob;
		ti.encoding = encoding;
		return ti;
	}

		
	public Collection<URI> getAllTrackedResources() {
        Set<URI> s = new TreeSet<URI>(new URIComparator());
        s.addAll(rdao.getTrackedURIs());
        return s;
	}
	
	public Collection<URI> getTrackedRootResources() {
		Collection<URI> uris = new TreeSet<URI>(new URIComparator());
		for (ResourceSet rs : rdao.getTrackedSets()) {
			String prim = rs.getPrimaryURIMapID();
			uris.add(getURIForID(prim));
		}
		return uris;
	}
	
	public Type getPrimaryType(ResourceSet rs) {
		URIMap map = getURIMapForID(rs.getPrimaryURIMapID());
		Payload p = getResource(map);	
		return p.type;
	}

	public URI getURIForID(String id) {
		return rdao.getURIMap(id).location;
	}
	
	public URI getTrackedRootResource(String resourceSetID) {
		ResourceSet rs = getResourceSet(resourceSetID);
		String prim = rs.getPrimaryURIMapID();
		return getURIForID(prim);
	}

	public URIMap getURIMapForID(String id) {
		return rdao.getURIMap(id);
	}
	
	public List<VersionInfo> getRootRevisions(String uri) {
		return rdao.getResourceSetHistory(uri);
	}
	
	public List<VersionInfo> getRevisions(String uri) {
		return rdao.getResourceHistory(uri);
	}
	
	/**
	 * Compares the exact string form of each primary URI; only the first matching set changes, and
	 * an unknown root does nothing.
	 */
	public void setURILock(String rootURI, boolean lock) {
		for (ResourceSet rs : rdao.getTrackedSets()) {
			String prim = rs.getPrimaryURIMapID();

			URI uri = getURIForID(prim);
			if (uri.toString().equals(rootURI)) {
				setResourceSetLock(rs, lock);
				break;
			}
		}
	}
	
	/**
	 * Each map ID is turned back into its location, and the one mapping stored there is what gets
	 * locked. A location with zero or several mappings throws before the DAO is called, so no lock
	 * changes. A null set does nothing.
	 */
	public void setResourceSetLock(ResourceSet rs, boolean lock) {
		if (rs != null) {
			Set<URIMap> lockmaps = new HashSet<URIMap>();
			for (String mapID : rs.urimapIDs) {
				URI muri = getURIForID(mapID);
				List<URIMap> maps = rdao.getMaps(muri);
				if (maps.size() != 1) 
					throw new RuntimeException("Cannot lock resources for resource set '" + rs.id + "' - ambiguous number of mappings (" + maps.size() + ") for uri : '" + muri + "'");
					
				lockmaps.add(maps.get(0));
			}

			rdao.setURILock(lockmaps, lock);
		}
	}
	
	/**
	 * True only when every map is locked, so a set with no map IDs counts as locked.
	 */
	public boolean isLocked(ResourceSet rs) {
		if (rs == null)
			throw new IllegalArgumentException("ResourceSet cannot be null");
		for (String mapID : rs.urimapIDs) {
			URIMap map = rdao.getURIMap(mapID);
			if (!map.isLocked())
				return false;
		}
		return true;
	}

	/**
	 * The versionable ID is read as a URIMap ID here, while getResources reads it as a resource
	 * set ID.
	 */
	public Payload get(VersionInfo v) {
		if (Trace.isDebugEnabled())
			Trace.debug("Looking for: " + v.getVersionableID());
		return getResource(rdao.getURIMap(v.getVersionableID()));
	}
	
	public Collection<URIMap> getResources(VersionInfo v) {
		Collection<URIMap> maps = new ArrayList<URIMap>();
		ResourceSet rs = rdao.getResourceSet(v.getVersionableID());

		for (String id : rs.urimapIDs) {
			maps.add(rdao.getURIMap(id));
		}
		
		return maps;
	}
	
	public Payload getResource(URIMap map) {
		return rdao.getPayload(map.blobID);
	} 
	
	public Map<String,Payload> getAllResources() {
		return rdao.getAllPayloads();
	} 

	public ResourceSet getResourceSet(String id) {
		return rdao.getResourceSet(id);
	} 
	
	public List<VersionInfo> getTags(Versionable v) {
		return rdao.getTags(v);
	}

	public void reset() {
    	rdao.reset();
	}
	
	
	/**
	 * Marks each unlocked set whose primary location equals url, with its unlocked maps and their
	 * blobs; locked maps and locked sets are never marked.
	 */
	public boolean renounce(String url) { 
		URI tracked=RRUtils.toURI(url);
		Set<String> delrsIDs = new HashSet<String>();
		Set<String> delmapIDs = new HashSet<String>();
		Set<String> delblobIDs = new HashSet<String>();
		for ( ResourceSet rs : rdao.getTrackedSets()) {
			String prim = rs.getPrimaryURIMapID();
			if (tracked.equals(getURIForID(prim))) {
				if (!isLocked(rs)) {
					delrsIDs.add(rs.id);
					delmapIDs.addAll(rs.urimapIDs);
					for (String mapID : rs.urimapIDs) {
						URIMap map = rdao.getURIMap(mapID); 
						if (map.isLocked()) 
							delmapIDs.remove(mapID);
						else
							delblobIDs.add(map.blobID);
					}
				}
			} 
		}
			
		// Keeps anything a surviving set still uses: if A (root X) holds m1,m2 and B holds m3,m2,
		// renouncing X removes A, m1 and m1's blob but keeps m2, its blob, and m1's blob if m3
		// shares it.
		for ( ResourceSet rs : rdao.getTrackedSets()) {
			if (!delrsIDs.contains(rs.id)) {
				delmapIDs.removeAll(rs.urimapIDs);
				for (String mapID : rs.urimapIDs) {
					URIMap map = rdao.getURIMap(mapID); 
					delblobIDs.remove(map.blobID);
				}
			}
		}

		// Tags pointing at the removed sets and maps are collected so they are deleted first.
		Set<VersionInfo> vis = new HashSet<VersionInfo>();
		for (String rsID : delrsIDs)
			vis.addAll(rdao.getTags(rdao.getResourceSet(rsID)));
		for (String mapID : delmapIDs)
			vis.addAll(rdao.getTags(rdao.getURIMap(mapID)));
		
		// When nothing was marked, no DAO call is made and false is returned.
		if (vis.size() > 0 || delrsIDs.size() > 0 || delmapIDs.size() > 0 || delblobIDs.size() > 0) {
			if (Trace.isDebugEnabled()) {
				Trace.debug("The following tracking data were identified for removal:");
				desc("Version tags:",vis);
				desc("Resource Sets: ", delrsIDs);
				desc("URIMaps: ", delmapIDs);
				desc("Blobs", delblobIDs);
			}
			
			rdao.deleteTags(vis);
			rdao.deleteResources(delrsIDs,delmapIDs,delblobIDs);
			
			return true;
		}
		return false;
	}

	private void desc(String label, Set<?> ids) {
		Trace.debug(label);
		for (Object id : ids) {
			Trace.debug("    " + id.toString());
		}
	}
	
}
