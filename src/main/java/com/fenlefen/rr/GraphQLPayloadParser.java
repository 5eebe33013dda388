/*
 * Detects GraphQL schema text and wraps it in a TypeInfo that the resource repository can store.
 * Both parse methods go through parseInternal, which decodes the bytes and hands them to the
 * graphql-java SchemaParser. The four-argument parse returns the whole TypeInfo, while the
 * three-argument one returns only the parsed registry. Nothing here catches parse errors, so they
 * reach the caller.
 */
package com.fenlefen.rr;

import com.fenlefen.mime.ContentType;
import com.fenlefen.rr.util.IPayloadParser;
import com.fenlefen.rr.util.TypeInfo;

import graphql.schema.idl.SchemaParser;
import graphql.schema.idl.TypeDefinitionRegistry;

import java.net.URI;
import java.util.List;
import java.util.Properties;
import java.util.Set;

public class GraphQLPayloadParser implements IPayloadParser<TypeDefinitionRegistry> {

    /**
     * ResourceRepository
     */
    private ResourceRepository rr;

    /**
     * public constructor
     * @param rr ResourceRepository
     */
    public GraphQLPayloadParser(ResourceRepository rr) {
        this.rr = rr;
    }

    @Override
    public TypeInfo<TypeDefinitionRegistry> parse(URI location, byte[] data, String encoding, ContentType ct)
            throws Throwable {
        return this.parseInternal(data, encoding);
    }

    @Override
    public TypeDefinitionRegistry parse(URI location, byte[] data, String encoding) throws Throwable {
        // The returned doc stays null whenever parseInternal left the type as blob.
        TypeInfo<TypeDefinitionRegistry> ti = this.parseInternal(data, encoding);
        return ti.doc;
    }

    @Override
    public void syncExternal(Payload p, URI loc, Set<URIMap> newMaps, List<URIMap> visited, Properties conndets)
            throws Throwable {
    }

    private TypeInfo<TypeDefinitionRegistry> parseInternal(byte[] data, String encoding) throws Throwable {
        TypeInfo<TypeDefinitionRegistry> ti = new TypeInfo<TypeDefinitionRegistry>();
        ti.encoding = encoding;
        // The type starts as blob and is raised to graphql only after a registry is obtained.
        ti.type = Payload.Type.blob;

        // A null encoding falls back to UTF-8 so that decoding never depends on the platform
        // charset.
        String schemaInput = new String(data, ((encoding != null) ? encoding : "UTF-8"));
        //if this is GraphQL, the following parse invocation should succeed (graphql-java)
        SchemaParser schemaParser = new SchemaParser();
        TypeDefinitionRegistry typeDefinitionRegistry = schemaParser.parse(schemaInput);
        if (null != typeDefinitionRegistry) {
            ti.type = Payload.Type.graphql;
            ti.doc = typeDefinitionRegistry;
        }

        return ti;
    }
}
