/*
 * Stand-in for the maker's MIME library (com.fenlefen.mime), which no registry serves.
 * Parses a Content-Type header such as "text/xml; charset=UTF-8" into its type and parameters.
 */
package com.fenlefen.mime;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class ContentType {
    public static final Parser PARSER = new Parser();

    public static class Parser {
        public ContentType parse(String header) {
            String[] parts = header.split(";");
            ContentType ct = new ContentType(parts[0].trim().toLowerCase(Locale.ROOT));
            for (int i = 1; i < parts.length; i++) {
                int eq = parts[i].indexOf('=');
                if (eq < 0)
                    continue;
                String value = parts[i].substring(eq + 1).trim();
                if (value.length() > 1 && value.startsWith("\"") && value.endsWith("\""))
                    value = value.substring(1, value.length() - 1);
                ct.params.put(parts[i].substring(0, eq).trim().toLowerCase(Locale.ROOT), value);
            }
            return ct;
        }
    }

    private final String type;
    private final Map<String, String> params = new HashMap<String, String>();

    private ContentType(String type) {
        this.type = type;
    }

    /** @return the value of the named parameter, unquoted, or null */
    public String get(String name) {
        return params.get(name.toLowerCase(Locale.ROOT));
    }

    /** @return the media type without parameters, e.g. text/xml */
    public String getType() {
        return type;
    }

    public String getMainType() {
        int slash = type.indexOf('/');
        return slash < 0 ? type : type.substring(0, slash);
    }

    public String getSubType() {
        int slash = type.indexOf('/');
        return slash < 0 ? "" : type.substring(slash + 1);
    }
}
