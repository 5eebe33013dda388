package com.fenlefen.rr;

import com.fenlefen.common.http.HttpResponse;
import com.fenlefen.common.http.SecureHttpClient;

import java.net.URI;
import java.util.Properties;

/**
 * Content retriever needed to resolve and download remote resource content.
 */
public class DefaultContentRetriever implements IContentRetriever {

	/**
	 * Downloads resource content from the given location.
	 * 
	 * @param context The current context (not used for the download).
	 * @param loc The location of the resource to be downloaded.
	 * @param conndets Connection Details
	 * @return RemoteResource object representing the downloaded content along 
	 * 		with the location reported by the response, which may differ from input loc.
	 */
	@Override
	public RemoteResource getResource(URI context, URI loc, Properties conndets) {
		try {
			SecureHttpClient client = this.getHttpClient();
			HttpResponse resp = client.get(loc, 
										   conndets.getProperty("username"), 
										   conndets.getProperty("password"));
			// The response's location is kept, not loc, so callers see where the content actually
			// came from.
			return new RemoteResource(resp.location, resp.data, resp.contentType);
		} catch (Throwable t) {
			// Any failure, including Errors, comes out as an unchecked RuntimeException that keeps
			// the cause. The cause's message is added only when it is non-null.
			String errorMsg = (null != t.getMessage()) ? String.format("Error retrieving content. Cause: %s", 
						t.getMessage()) : "Error retrieving content";
			throw new RuntimeException(errorMsg, t);
		}
	}
	
	/**
	 * Creates the HTTP client used for downloads; may be overridden.
	 */
	protected SecureHttpClient getHttpClient() throws Exception {
	    return new SecureHttpClient();
	}
	
	/**
	 * @param uri Uri to attempt retrieving the payload from.
	 */
	@Override
	public void checkRetrievable(URI uri) throws IllegalArgumentException {
		if (!uri.isAbsolute()) throw new IllegalArgumentException("Location must be an absolute URI: "+uri);
	}
	
	/**
	 * Resolves Location to target Resource. The Location provided may be relative
	 * (resolved against context), or absolute. Context may be null, in which case
	 * the location is returned unchanged.
	 * @param context Current context from which relative locations can be resolved.
	 * @param loc The location to be resolved.
	 * @return Resolved URI.
	 */
	@Override
	public URI resolve(URI context, URI loc) {
		// Jar URIs are opaque, and URI.resolve does not merge relative paths into an opaque base,
		// so the entry path is rebuilt by hand.
		if (	(null != context) && 
				(context.getScheme().equals("jar")) && 
				(!loc.isAbsolute())) {
			// resolve in jar:file:<jar_path>!<path> scheme
			String newLoc = context.toString();
			// Keep everything up to and including the last "!/" and append the relative location,
			// so it resolves against the jar root. For example, "jar:file:/a.jar!/x/y.json" with
			// "z.json" gives "jar:file:/a.jar!/z.json".
			newLoc = newLoc.substring(0, newLoc.lastIndexOf("!/")+2) + 
								loc.toString();
			return context.resolve(newLoc);
		} else {
			return (null != context) ? context.resolve(loc) : loc;
		}
	}

}
