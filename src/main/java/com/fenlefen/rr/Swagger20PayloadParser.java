/*
 * Parses Swagger 2.0 text with the swagger-parser library and tags the result as swagger20, or as
 * blob when no model comes back. Before the model is returned, each operation's consumes and
 * produces lists are deduplicated in place.
 */
package com.fenlefen.rr;

import com.fenlefen.mime.ContentType;
import com.fenlefen.rr.util.IPayloadParser;
import com.fenlefen.rr.util.TypeInfo;

import io.swagger.models.Operation;
import io.swagger.models.Path;
import io.swagger.models.Swagger;
import io.swagger.parser.SwaggerParser;

import java.net.URI;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

public class Swagger20PayloadParser implements IPayloadParser<Swagger> {

    public Swagger20PayloadParser(ResourceRepository rr) {
    }

    public TypeInfo<Swagger> parse(URI location, byte[] data, String encoding, ContentType ct) throws Throwable {
        return parseInternal(data, encoding);
    }

    public Swagger parse(URI location, byte[] data, String encoding) throws Throwable {
        TypeInfo<Swagger> ti = parseInternal(data, encoding);
        // This form returns null for anything not recognised, while the four-argument form still
        // returns a TypeInfo of type blob.
        return (!ti.type.equals(Payload.Type.blob)) ? ti.doc : null;
    }

    public void syncExternal(Payload p, URI loc, Set<URIMap> newMaps, List<URIMap> visited, Properties conndets) throws Throwable {
    }

    private TypeInfo<Swagger> parseInternal(byte[] data, String encoding) throws Throwable {
        TypeInfo<Swagger> ti = new TypeInfo<Swagger>();
        ti.type = Payload.Type.blob;
        ti.encoding = encoding;
        Swagger swagger;
        SwaggerParser parser = new SwaggerParser();
        // A null encoding decodes as UTF-8; a null model from the parser leaves the type as blob.
        swagger = parser.parse(new String(data, encoding != null ? encoding : "UTF-8"));
        if (null != swagger) {
            ti.type = Payload.Type.swagger20;
            ti.doc = removeDuplicates(swagger);
        }
        return ti;
    }

    /**
     * Rebuilds each list through a LinkedHashSet so the first occurrence keeps its place: [json,
     * xml, json] becomes [json, xml]. The lists are cleared and refilled rather than replaced, so
     * the list objects already held by the model are the ones changed.
     */
    private Swagger removeDuplicates(Swagger swagger) {
        Collection<Path> swaggerPaths = swagger.getPaths().values();
        for (Path p : swaggerPaths) {
            for (Operation o : p.getOperations()) {
                if (o.getConsumes() != null) {
                    Set<String> set = new LinkedHashSet<>(o.getConsumes());
                    o.getConsumes().clear();
                    o.getConsumes().addAll(set);
                }
                if (o.getProduces() != null) {
                    Set<String> set = new LinkedHashSet<>(o.getProduces());
                    o.getProduces().clear();
                    o.getProduces().addAll(set);
                }
            }
        }
        return swagger;
    }

}
