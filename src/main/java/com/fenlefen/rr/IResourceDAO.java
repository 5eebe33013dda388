package com.fenlefen.rr;

import java.net.URI;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Internal interface for accessing URI and BlobIDs.
 * Supports actions for bundles and resource sets.
 *
 */
public interface IResourceDAO {
	
	/**
	 * @return Payload for blobID.
	 */
	public Payload getPayload(String blobId);
	
	/**
	 * @return map of payload id to payload object
	 */
	public Map<String, Payload> getAllPayloads();
	
	/**
	 * Adds a Payload.
	 */
	public void createPayload(Payload p);
	
	/**
	 * @return List of URIMaps{uri, blobID} associated with the uriID.
	 */
	public List<URIMap> getMaps(URI origUri);
	
	/**
	 * @return URIMaps{uri, blobID} associated with the payload type.
	 */
	public Collection<URIMap> getMaps(final Payload.Type type);
	
	/**
	 * @return URIMap associated with the uriID and blobID.
	 */
	public URIMap getMap(URI uri, String blobId);
	
	/**
	 * Create specific URIMap{uri, blobID} and return the new URIMap.
	 * If the URIMap already exists, it will be overwritten.
	 * @return the new URIMap
	 */
	public URIMap createMap(URI uri, String blobId);
	
	/**
	 * @return Already existing set of maps for this list.
	 */
	public ResourceSet getResourceSet(List<URIMap> maps);
	
	/**
	 * Creates a new resource set for the list, or adds a new version to an existing set.
	 * Whether the resource set will have a new version depends on whether it already existed.
	 * @return the set, tagged if the DAO supports tagging.
	 */
	public ResourceSet createResourceSet(List<URIMap> maps);
	
	/**
	 * @return ResourceSet for resourceSetID.
	 */
	public ResourceSet getResourceSet(String resSetID);
	
	/**
	 * @return all tracked URIs
	 */
	public Collection<URI> getTrackedURIs();
	
	/** 
	 * @return all tracked resource sets
	 */
	public Collection<ResourceSet> getTrackedSets();
	
	/**
	 * @param vers Versionable type and ID (ResourceSet or Resource).
	 * @return Tags associated with the versionable item.
	 */
	public List<VersionInfo> getTags(Versionable vers);
	
	/**
	 * @param vers Versionable type and ID (ResourceSet or Resource).
	 * @return Versions for a given versionable item.
	 */
	public List<VersionInfo> getHistory(Versionable vers);
	
	/**
	 * @param uri location of the ResourceSet's primary URIMap
	 * @return the versions for resource sets with that primary location.
	 */
	public List<VersionInfo> getResourceSetHistory(String uri);
	
	/**
	 * @param uri location of the Resource
	 * @return the versions for resource at that location
	 */
	public List<VersionInfo> getResourceHistory(String uri);
	
	/**
	 * Get the set of resources that have not been new(), committed(), or deleted().
	 * @return resources that are currently staged for any operation
	 */
	public Collection<Versionable> getStagedResources();
	
	/**
	 * @return new or deleted resources to be written out to the master repository.
	 */
	public Collection<Versionable> getCommittableResources();
	
	/**
	 * Writes out the change set to the master repository.
	 */
	public void commit(Map<Versionable, VersionInfo> changes);
	
	/**
	 * Rolls back the current set of changes. This should have no effect if
	 * no changes have been committed()/deleted().
	 */
	public void rollback();
	
	/**
	 * @return the URIMap associated with uri
	 */
	public URIMap getURIMap(String uriID);

	public void reset();
	
	/**
	 * Unlocks/locks the provided uri maps for modification
	 */
	public void setURILock(Set<URIMap> maps, boolean lock);

	/**
	 * Deletes resources from storage.
	 * @param setIDs the set of ResourceSet IDs to delete.
	 * @param uriIDs the set of UriIDs to delete.
	 * @param blobIDs the versionable that contains the blob to delete.
	 */
	public void deleteResources(Set<String> setIDs, Set<String> uriIDs, Set<String> blobIDs);
	
	
	/**
	 * Deletes tags from storage.
	 * @param tags the versionables that identify tags to delete
	 */
	public void deleteTags(Set<VersionInfo> tags);
}
