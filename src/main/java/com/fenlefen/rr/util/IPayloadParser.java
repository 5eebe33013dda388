/*
 * Declares what a parser of T offers: a parse that takes a content type and returns a TypeInfo, a
 * plain parse returning T, and syncExternal over a payload, its location, a set of new maps and a
 * visited list. Each may throw any Throwable.
 */
package com.fenlefen.rr.util;

import com.fenlefen.mime.ContentType;
import com.fenlefen.rr.Payload;
import com.fenlefen.rr.URIMap;

import java.net.URI;
import java.util.List;
import java.util.Properties;
import java.util.Set;

/**
 * Interface for resource parsers.
 */
public interface IPayloadParser<T> {
    /**
     * Parses the given content.
     */
    public TypeInfo<T> parse (URI uri, byte[] data, String encoding, ContentType ct) throws Throwable;

    /**
     * Parses the given content.
     */
    public T parse(URI uri, byte[] data, String encoding) throws Throwable;

    public void syncExternal(Payload p, URI loc, Set<URIMap> newMaps,
                             List<URIMap> visited, Properties conndets) throws Throwable;
}
