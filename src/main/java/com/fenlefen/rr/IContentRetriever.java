/*
 * Contract for resolving resource locations, checking that they can be retrieved, and downloading
 * their content.
 */
package com.fenlefen.rr;

import java.net.URI;
import java.util.Properties;

public interface IContentRetriever {

	RemoteResource getResource(URI context, URI loc, Properties conndets);
	
	void checkRetrievable(URI uri) throws IllegalArgumentException;
	
	URI resolve(URI context, URI loc);
	
}
