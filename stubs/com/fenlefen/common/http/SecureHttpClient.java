/*
 * Stand-in for the maker's common library (com.fenlefen.common), which no registry serves.
 * A GET through the JDK's URL connections (http, https, file, jar): Basic authorization when a
 * username is given, HTTP redirects followed (the response names where they led), and a status
 * of 400 or more reported as an error.
 */
package com.fenlefen.common.http;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class SecureHttpClient {

    public HttpResponse get(URI uri, String username, String password) throws Exception {
        URLConnection conn = uri.toURL().openConnection();
        if (conn instanceof HttpURLConnection) {
            HttpURLConnection http = (HttpURLConnection) conn;
            http.setInstanceFollowRedirects(true);
            if (username != null) {
                String credentials = username + ":" + (password == null ? "" : password);
                http.setRequestProperty("Authorization",
                        "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
            }
            int status = http.getResponseCode();
            if (status >= 400)
                throw new IOException("HTTP status " + status + " from " + uri);
        }
        try (InputStream in = conn.getInputStream()) {
            byte[] data = in.readAllBytes();
            URI location = conn instanceof HttpURLConnection ? conn.getURL().toURI() : uri;
            return new HttpResponse(location, data, conn.getContentType());
        }
    }
}
