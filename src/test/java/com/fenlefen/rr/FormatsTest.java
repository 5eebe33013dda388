/*
 * Tests how the repository sorts fetched documents into Payload types, and how the format parsers
 * and the Swagger 1.x converter shape their output. Fixtures are written with single quotes and
 * become JSON or XML by swapping each apostrophe for a double quote. Classification tests go
 * through rr.syncResource on files written into the base class's temporary folder. Parser tests
 * call each parser directly, passing null where no repository or location is needed. Conversion
 * tests render the parsed model as a Jackson tree and probe it with JSON Pointer paths, where "~1"
 * is an escaped slash inside a path key.
 */
package com.fenlefen.rr;

import static org.junit.jupiter.api.Assertions.*;

import com.fasterxml.jackson.databind.JsonNode;
import com.fenlefen.mime.ContentType;
import com.sun.net.httpserver.HttpServer;

import io.swagger.models.Swagger;
import io.swagger.util.Json;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class FormatsTest extends RepoTestBase {
    /**
     * Swagger 1.x API declaration template with three %s slots: the swaggerVersion value, optional
     * extra field text placed before apiVersion (it must end in a comma), and the name of the
     * operation's method field. For example, ("1.2", "", "method") gives a 1.2 declaration whose
     * operation reads "method":"GET".
     */
    static final String DECL = "{'swaggerVersion':'%s',%s'apiVersion':'1','basePath':'http://h/api','resourcePath':'/pets',"
            + "'apis':[{'path':'/pets','operations':[{'%s':'GET','nickname':'list','type':'string','responseClass':'string'}]}]}";

    /**
     * Swagger 2.0 document with document-level consumes and produces, plus an operation whose own
     * lists repeat entries. The tests use it to check both de-duplication and the union of media
     * types across the two levels.
     */
    static final String SWAGGER20 = "{'swagger':'2.0','info':{'title':'t','version':'1'},'consumes':['a/json'],'produces':['a/xml'],"
            + "'paths':{'/p':{'post':{'consumes':['c/one','c/one','c/two'],'produces':['p/one','p/one'],"
            + "'responses':{'200':{'description':'ok'}}}}}}";

    /**
     * A 1.1 declaration built to exercise the converter. It has a top-level name, a named api, a
     * path parameter and a date query parameter, and a 404 error response with a bare model ref.
     * It also has a body parameter typed array[Pet] and a '*' method operation on /any.
     */
    static final String SWAGGER11 = "{'swaggerVersion':'1.1','basePath':'http://h/api','resourcePath':'pets','name':'petstore',"
            + "'apis':[{'path':'/pets/{id}','name':'petPath','operations':[{'httpMethod':'GET','nickname':'get','responseClass':'Pet',"
            + "'produces':['x/y','x/y'],'parameters':[{'name':'id','paramType':'path','dataType':'integer','required':true},"
            + "{'name':'born','paramType':'query','dataType':'date'}],"
            + "'errorResponses':[{'code':404,'reason':'missing','schema':{'$ref':'Error'}}]},"
            + "{'httpMethod':'POST','nickname':'add','parameters':[{'name':'body','paramType':'body','dataType':'array[Pet]'}]}]},"
            + "{'path':'/any','operations':[{'httpMethod':'*','nickname':'any','responseClass':'void'}]}],"
            + "'models':{'Pet':{'id':'Pet','properties':{'id':{'type':'integer'}}}}}";

    /**
     * A 1.2 declaration whose resourcePath /store does not prefix the api path /orders. It repeats
     * a consumes entry and holds two array models, one with primitive items and one with model-ref
     * items.
     */
    static final String SWAGGER12 = "{'swaggerVersion':'1.2','apiVersion':'2','basePath':'http://h/api','resourcePath':'/store',"
            + "'consumes':['a/b','a/b','c/d'],'apis':[{'path':'/orders','operations':[{'method':'GET','nickname':'get','type':'Names'}]}],"
            + "'models':{'Names':{'id':'Names','type':'array','items':{'type':'string'}},"
            + "'Pets':{'id':'Pets','type':'array','items':{'$ref':'Pet'}}}}";

    /**
     * Every apostrophe becomes a double quote, so a fixture cannot carry an apostrophe as data.
     * The result is encoded as UTF-8 bytes.
     */
    private static byte[] json(String doc) {
        return doc.replace('\'', '"').getBytes(StandardCharsets.UTF_8);
    }

    private static JsonNode converted(String doc) throws Throwable {
        // Parses a 1.x declaration with no repository and no location, then serialises the
        // resulting Swagger model through the io.swagger mapper. Assertions therefore see the
        // 2.0-style JSON shape that would be written out.
        return Json.mapper().valueToTree(new SwaggerPayloadParser(null).parse(null, json(doc), null));
    }

    /**
     * Each row is file name | Payload.Type constant name | content. The YAML row is wrapped in the
     * CSV quote character so its embedded newlines stay part of one value. The last row holds text
     * that fits no other format and is expected to come back as blob.
     */
    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
        "w.wsdl|wsdl|<definitions xmlns='http://schemas.xmlsoap.org/wsdl/'/>",
        "s.xsd|schema|<schema xmlns='http://www.w3.org/2001/XMLSchema'/>",
        "d.dtd|dtd|<!ELEMENT a (#PCDATA)>",
        "a.wadl|wadl|<application xmlns='http://wadl.dev.java.net/2009/02'/>",
        "s20.json|swagger20|{'swagger':'2.0','info':{'title':'t','version':'1'},'paths':{}}",
        "o.json|oas30|{'openapi':'3.0.0','info':{'title':'t','version':'1'},'paths':{}}",
        "o.yaml|oas30|'openapi: 3.0.0\ninfo:\n  title: t\n  version: \"1\"\npaths: {}\n'",
        "q.graphql|graphql|type Query { hello: String }",
        "b.bin|blob|just some bytes",
    })
    void recognisesEachFormat(String name, String type, String doc) throws Exception {
        // Quotes are swapped before writing, so the XML attributes and JSON keys on disk use
        // double quotes. The type checked is the one recorded for the primary resource of the
        // synced set.
        ResourceResult r = rr.syncResource(write(name, doc.replace('\'', '"')));
        assertEquals(Payload.Type.valueOf(type), r.primaryResourceType);
    }

    @Test
    void dtdServedAsXmlWithACharsetIsRecognised() throws Throwable {
        byte[] dtd = "<!ELEMENT a (#PCDATA)>".getBytes(StandardCharsets.UTF_8);
        ContentType ct = ContentType.PARSER.parse("text/xml; charset=UTF-8");
        // A DTD delivered with an XML content type and charset is still expected to be classified
        // as dtd. This goes through the four-argument parse, which takes the encoding and the
        // parsed ContentType.
        assertEquals(Payload.Type.dtd, new XMLPayloadParser(rr).parse(null, dtd, "UTF-8", ct).type);
    }

    /**
     * Rows are version | extra field text | method field name | expected type. Versions 1.0 and
     * 1.1 use httpMethod while 1.2 uses method. A 1.1 declaration that gains a top-level name is
     * expected to be swagger11ex rather than swagger11.
     */
    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
        "1.0||httpMethod|swagger10",
        "1.1||httpMethod|swagger11",
        "1.1|'name':'pets',|httpMethod|swagger11ex",
        "1.2||method|swagger12",
    })
    void recognisesSwagger1Declarations(String version, String extra, String methodField, String type) throws Exception {
        // An empty CSV column arrives as null, hence the check. For example, ("1.0", null,
        // "httpMethod") yields a 1.0 declaration with no extra field.
        String doc = String.format(DECL, version, extra == null ? "" : extra, methodField);
        ResourceResult r = rr.syncResource(write("decl.json", doc.replace('\'', '"')));
        assertEquals(Payload.Type.valueOf(type), r.primaryResourceType);
    }

    @Test
    void resourceListingFetchesItsApiDeclarations() throws Exception {
        // Port 0 lets the system choose a free port, which is read back at the next step.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api-docs", ex -> {
            // Any path ending in /pets gets the 1.2 declaration; every other path gets a resource
            // listing whose single api points at /pets.
            byte[] body = json(ex.getRequestURI().getPath().endsWith("/pets") ? String.format(DECL, "1.2", "", "method")
                    : "{'swaggerVersion':'1.2','apiVersion':'1','apis':[{'path':'/pets'}]}");
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        try {
            String loc = "http://127.0.0.1:" + server.getAddress().getPort() + "/api-docs";
            // Syncing the listing is expected to fetch the declaration as well. The declaration's
            // path /pets is appended to the listing location, and the result is the set's second
            // map, at index 1.
            ResourceResult r = rr.syncResource(loc);
            assertEquals(Payload.Type.swagger12ResourceListing, r.primaryResourceType);
            URIMap decl = rr.getURIMapForID(r.resourceSet.urimapIDs.get(1));
            assertEquals(loc + "/pets", decl.location.toString());
            assertEquals(Payload.Type.swagger12, rr.getResource(decl).type);
        } finally {
            // Stopping in finally ends the server even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    void eachParserReturnsItsDocument() throws Throwable {
        byte[] wsdl = "<definitions xmlns='http://schemas.xmlsoap.org/wsdl/'/>".getBytes(StandardCharsets.UTF_8);
        // The XML parser returns a DOM document for a recognised root and null for an unrecognised
        // one such as <unknown/>. The other parsers return their own models: a listing with its
        // apis, an OpenAPI parse result, and a GraphQL result whose getType gives an Optional.
        assertEquals("definitions", new XMLPayloadParser(rr).parse(null, wsdl, null).getDocumentElement().getLocalName());
        assertNull(new XMLPayloadParser(rr).parse(null, "<unknown/>".getBytes(StandardCharsets.UTF_8), null));
        assertEquals("/pets", new Swagger12ResourceListingPayloadParser(rr)
                .parse(null, json("{'swaggerVersion':'1.2','apis':[{'path':'/pets'}]}"), null).getApis().get(0).getPath());
        assertEquals("t", new OAS30PayloadParser(rr).parse(null,
                json("{'openapi':'3.0.0','info':{'title':'t','version':'1'},'paths':{}}"), null).getOpenAPI().getInfo().getTitle());
        assertTrue(new GraphQLPayloadParser(rr).parse(null, "type Query { hello: String }".getBytes(StandardCharsets.UTF_8), null)
                .getType("Query").isPresent());
    }

    @Test
    void swagger20DropsDuplicateOperationMediaTypes() throws Throwable {
        // The post operation lists c/one twice and p/one twice. The parser is expected to keep
        // first-seen order and drop repeats, giving [c/one, c/two] and [p/one].
        Swagger s = new Swagger20PayloadParser(null).parse(null, json(SWAGGER20), null);
        assertEquals(List.of("c/one", "c/two"), s.getPath("/p").getPost().getConsumes());
        assertEquals(List.of("p/one"), s.getPath("/p").getPost().getProduces());
    }

    @Test
    void mediaTypesOfASwagger20Document() throws Throwable {
        Swagger s = new Swagger20PayloadParser(null).parse(null, json(SWAGGER20), null);
        // The extractor is expected to merge document-level types (a/json, a/xml) with
        // operation-level ones into one set with no duplicates.
        assertEquals(Set.of("a/json", "a/xml", "c/one", "c/two", "p/one"), new SwaggerMediaTypeExtractor(s).getMediaTypes());
    }

    @Test
    void swagger11DeclarationIsPostProcessed() throws Throwable {
        JsonNode s = converted(SWAGGER11);
        // For this 1.1 document the basePath is expected to come out as "/pets". Without an
        // apiVersion, no info.version is written.
        assertEquals("/pets", s.at("/basePath").asText());
        assertTrue(s.at("/info/version").isMissingNode(), "no apiVersion, no version");
        // The top-level name makes the declaration swagger11ex. The name is kept as a vendor
        // extension, and the api's own name goes onto its path item.
        assertEquals("swagger11ex", s.at("/x-swagger-resourceType").asText());
        assertEquals("petstore", s.at("/x-swagger-name").asText());
        assertEquals("petPath", s.at("/paths/~1pets~1{id}/x-swaggerPath-name").asText());

        JsonNode get = s.at("/paths/~1pets~1{id}/get");
        assertEquals("Pet", get.at("/x-swaggerOperation-responseClass").asText());
        // The repeated x/y produce entry is expected only once.
        assertEquals("[\"x/y\"]", get.at("/produces").toString());
        // 1.x data types are expected to map to 2.0 type/format pairs: integer becomes
        // integer/int32 and date becomes string/date.
        assertEquals("integer/int32", get.at("/parameters/0/type").asText() + "/" + get.at("/parameters/0/format").asText());
        assertEquals("string/date", get.at("/parameters/1/type").asText() + "/" + get.at("/parameters/1/format").asText());
        // Bare 1.x model names such as Error and Pet are expected to gain the #/definitions/
        // prefix.
        assertEquals("#/definitions/Error", get.at("/responses/404/schema/$ref").asText());

        // The array[Pet] data type of the body parameter is expected to become an array schema
        // with Pet item refs.
        JsonNode body = s.at("/paths/~1pets~1{id}/post/parameters/0/schema");
        assertEquals("array", body.at("/type").asText());
        assertEquals("#/definitions/Pet", body.at("/items/$ref").asText());
        // Placing an extra named api with no operations first must leave the document-level name
        // unchanged.
        assertEquals("petstore", converted(SWAGGER11.replace("'apis':[", "'apis':[{'path':'/later','name':'soon'},"))
                .at("/x-swagger-name").asText(), "a named api with no operations");
    }

    @Test
    void wildcardOperationBecomesEveryMethod() throws Throwable {
        // The '*' method is expected to expand into one operation per listed method, each keeping
        // the nickname "any" as its operationId.
        JsonNode any = converted(SWAGGER11).at("/paths/~1any");
        for (String m : List.of("get", "head", "post", "put", "delete", "options", "patch"))
            assertEquals("any", any.at("/" + m + "/operationId").asText(), m);
    }

    @Test
    void swagger12BasePathMediaTypesAndArrayModels() throws Throwable {
        // The path of basePath (/api) is joined with resourcePath (/store) when the api paths lie
        // outside it, giving /api/store. When the api path already starts with /store, as in
        // /store/orders, only /api remains. apiVersion 2 becomes info.version, and the repeated
        // consumes entry is dropped while order is kept.
        JsonNode s = converted(SWAGGER12);
        assertEquals("/api/store", s.at("/basePath").asText(), "api paths outside the resource path");
        assertEquals("2", s.at("/info/version").asText());
        assertEquals("[\"a/b\",\"c/d\"]", s.at("/consumes").toString());
        // Array models keep a primitive item type as it is, and turn a model-name item into a
        // #/definitions/ ref.
        assertEquals("string", s.at("/definitions/Names/items/type").asText());
        assertEquals("#/definitions/Pet", s.at("/definitions/Pets/items/$ref").asText());
        assertEquals("/api", converted(SWAGGER12.replace("/orders", "/store/orders")).at("/basePath").asText(),
                "api paths inside the resource path");
    }
}
