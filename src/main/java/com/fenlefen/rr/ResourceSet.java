/*
 * Resource set holding an ordered list of URIMap IDs, whose first entry is the primary one.
 */
package com.fenlefen.rr;

import java.util.Iterator;
import java.util.List;

/**
 * Represents a collection of registered Resources.
 *
 */
public class ResourceSet extends Versionable {

	public final List<String> urimapIDs;
	
	public ResourceSet(String id, List<String> ids) {
		super(id);
		this.urimapIDs = ids;
	}
	
	public String toString() {
		return id + ":" + genList();
	}
	
	/**
	 * Joins the IDs with commas; the first ID is read without a check, so the list must not be
	 * empty, as getPrimaryURIMapID also requires.
	 */
	private String genList() {
		StringBuffer b = new StringBuffer();
		Iterator<String> i = urimapIDs.iterator();
		b.append(i.next());
		while (i.hasNext()) {
			b.append(",");
			b.append(i.next());
		}
		return b.toString();
	}
	
	/**
	 * @return the ID of the primary <code>URIMap</code>
	 */
	public String getPrimaryURIMapID() {	
		return urimapIDs.get(0);
	}
	
}
