/*
 * Converts a location string to a URI, with a lenient fallback.
 */
package com.fenlefen.rr.util;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

public class RRUtils {
    public static final URI toURI(String loc) {
        try {
            return new URI(loc).normalize();
        } catch (URISyntaxException e) {
            try {
                URL rurl = new URL(loc);
                return new URI(rurl.getProtocol(), rurl.getAuthority(), rurl.getPath(), rurl.getQuery(), null);
            } catch (Throwable ex) {
                throw new IllegalArgumentException("Bad URI: "+loc);
            }
        }
    }
}
