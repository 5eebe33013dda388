/*
 * Immutable result of a sync, holding the resource set, its primary location and payload type, and
 * the histories of anything new, with equality over all four fields.
 */
package com.fenlefen.rr;

import com.fenlefen.rr.Payload.Type;

import java.util.List;
import java.util.Map;

public class ResourceResult {
		
	/**
	 * Null when the sync found nothing new and the set already had tags; otherwise maps the set
	 * and each new mapping to its history.
	 */
	public final Map<Versionable,List<VersionInfo>> versionables;
	public final ResourceSet resourceSet;
	public final Type primaryResourceType;
	public final String primaryLocation;
	
	/**
	 * Stores the given references without copying them.
	 */
	public ResourceResult(ResourceSet rs, Type primaryResourceType,
			Map<Versionable, List<VersionInfo>> vis, String primaryLocation) {
		this.resourceSet = rs;
		this.versionables = vis;
		this.primaryResourceType = primaryResourceType;
		this.primaryLocation = primaryLocation;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((primaryLocation == null) ? 0 : primaryLocation.hashCode());
		result = prime
				* result
				+ ((primaryResourceType == null) ? 0 : primaryResourceType
						.hashCode());
		result = prime * result
				+ ((resourceSet == null) ? 0 : resourceSet.hashCode());
		result = prime * result
				+ ((versionables == null) ? 0 : versionables.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj == null) return false;
		if (!(obj instanceof ResourceResult)) return false;
		ResourceResult other = (ResourceResult) obj;
		if (primaryLocation == null) {
			if (other.primaryLocation != null) return false;
		} else if (!primaryLocation.equals(other.primaryLocation)) return false;
		// The type is compared with ==, while the other fields use null-safe equals.
		if (primaryResourceType != other.primaryResourceType) return false;
		if (resourceSet == null) {
			if (other.resourceSet != null) return false;
		} else if (!resourceSet.equals(other.resourceSet)) return false;
		if (versionables == null) {
			if (other.versionables != null) return false;
		} else if (!versionables.equals(other.versionables)) return false;
		return true;
	}

}
