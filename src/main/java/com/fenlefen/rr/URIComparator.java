/*
 * Orders URIs by plain string comparison of their text, which is case-sensitive.
 */
package com.fenlefen.rr;

import java.net.URI;
import java.util.Comparator;

public class URIComparator implements Comparator<URI> {
    public int compare(URI arg0, URI arg1) {
        return arg0.toString().compareTo(arg1.toString());
    }
}
