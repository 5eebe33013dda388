/*
 * Stand-in for the maker's common library (com.fenlefen.common), which no registry serves.
 * What SecureHttpClient.get returns.
 */
package com.fenlefen.common.http;

import java.net.URI;

public class HttpResponse {
    /** the location the content came from, after redirects */
    public final URI location;
    public final byte[] data;
    public final String contentType;

    public HttpResponse(URI location, byte[] data, String contentType) {
        this.location = location;
        this.data = data;
        this.contentType = contentType;
    }
}
