/*
 * Stand-in for the maker's common library (com.fenlefen.common), which no registry serves.
 * Splits an RFC 2397 data: URI into its media type and its encoded data.
 */
package com.fenlefen.common;

import java.net.MalformedURLException;

public class DataURI {
    private final String mimeType;
    private final String encodedData;

    public DataURI(String uri) throws MalformedURLException {
        int comma = uri.indexOf(',');
        if (!uri.regionMatches(true, 0, "data:", 0, 5) || comma < 0)
            throw new MalformedURLException("Not a data: URI");
        String header = uri.substring(5, comma);
        if (header.toLowerCase().endsWith(";base64"))
            header = header.substring(0, header.length() - 7);
        mimeType = header.isEmpty() ? "text/plain;charset=US-ASCII" : header;
        encodedData = uri.substring(comma + 1);
    }

    public String getMimeType() {
        return mimeType;
    }

    public String getEncodedData() {
        return encodedData;
    }
}
