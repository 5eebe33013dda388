/*
 * Recognises Swagger 1.2 resource listings in raw JSON bytes and follows the API paths they list.
 * Both parse methods and syncExternal go through getResourceListing. It decodes the bytes (UTF-8
 * when no encoding is given), requires a string swaggerVersion of exactly 1.2, rejects documents
 * with a string basePath, and only then binds the JSON to ResourceListing. syncExternal re-parses
 * a stored payload and asks the repository to sync each listed path, built from the listing's own
 * location.
 */
package com.fenlefen.rr;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeType;
import com.fenlefen.mime.ContentType;
import com.fenlefen.rr.util.IPayloadParser;
import com.fenlefen.rr.util.RRUtils;
import com.fenlefen.rr.util.TypeInfo;

import io.swagger.models.resourcelisting.ApiListingReference;
import io.swagger.models.resourcelisting.ResourceListing;
import io.swagger.util.Json;

import java.net.URI;
import java.util.List;
import java.util.Properties;
import java.util.Set;

public class Swagger12ResourceListingPayloadParser implements IPayloadParser<ResourceListing> {
    private ResourceRepository rr;

    public Swagger12ResourceListingPayloadParser(ResourceRepository rr) {
        this.rr = rr;
    }

    /**
     * Returns a blob TypeInfo unless the bytes bind as a resource listing; JSON that fails to
     * parse throws instead of falling back to blob.
     */
    public TypeInfo<ResourceListing> parse(URI location, byte[] data, String encoding, ContentType ct) throws Throwable {
        return parseInternal(data, encoding);
    }

    public ResourceListing parse(URI location, byte[] data, String encoding) throws Throwable {
        return getResourceListing(data, encoding);
    }

    public void syncExternal(Payload p, URI loc, Set<URIMap> newMaps, List<URIMap> visited, Properties conndets) throws Throwable {
        ResourceListing resourceListing = getDocument(p);
        for (ApiListingReference api : resourceListing.getApis()) {
            // The path is appended to the location's text rather than resolved, so a location
            // ending in api-docs plus the path /pets yields api-docs/pets; no expected payload
            // type is passed.
            rr.sync(loc, RRUtils.toURI(loc.toString() + api.getPath()), null, newMaps, visited, conndets);
        }
    }

    private TypeInfo<ResourceListing> parseInternal(byte[] data, String encoding) throws Throwable {
        TypeInfo<ResourceListing> ti = new TypeInfo<ResourceListing>();
        ti.type = Payload.Type.blob;
        ti.encoding = encoding;

        ResourceListing doc = getResourceListing(data, encoding);
        if (doc != null) {
            ti.type = Payload.Type.swagger12ResourceListing;
            ti.doc = doc;
        }
        return ti;
    }

    private ResourceListing getDocument(Payload p) throws Throwable {
        if (null != p && Payload.Type.swagger12ResourceListing.equals(p.type)) {
            return getResourceListing(p.data, p.encoding);
        }
        return null;
    }

    private ResourceListing getResourceListing(byte[] data, String encoding) throws Throwable {
        JsonNode jsonNode = Json.mapper().readTree(new String(data, encoding != null ? encoding : "UTF-8"));
        JsonNode version = jsonNode.get("swaggerVersion");
        if (null == version || !version.getNodeType().equals(JsonNodeType.STRING)) {
            return null;
        }
        if (version.asText().equals("1.2")) {
            // path() returns a missing node rather than null, so an absent basePath is not textual
            // and the document is accepted.
            JsonNode basePath = jsonNode.path("basePath");
            if (basePath.isTextual()) {
                return null;
            }
            return Json.mapper().convertValue(jsonNode, ResourceListing.class);
        }
        return null;
    }
}
