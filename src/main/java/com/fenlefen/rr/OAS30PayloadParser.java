/*
 * Detects OpenAPI 3.0 documents in raw bytes and returns them as a TypeInfo of type oas30, or as a
 * blob when detection fails. Both parse methods call parseInternal. It first runs a cheap check
 * that the text has a JSON or YAML object at its root, then runs the swagger-parser
 * OpenAPIV3Parser, then resolves references with OpenAPIResolver. Any exception during parsing is
 * logged at debug level and results in a blob instead of an error.
 */
package com.fenlefen.rr;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.JsonNodeType;
import com.fenlefen.mime.ContentType;
import com.fenlefen.rr.util.IPayloadParser;
import com.fenlefen.rr.util.TypeInfo;
import com.fenlefen.trace.Trace;

import io.swagger.v3.parser.ObjectMapperFactory;
import io.swagger.v3.parser.OpenAPIResolver;
import io.swagger.v3.parser.OpenAPIV3Parser;
import io.swagger.v3.parser.core.models.ParseOptions;
import io.swagger.v3.parser.core.models.SwaggerParseResult;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class OAS30PayloadParser implements IPayloadParser<SwaggerParseResult> {
    
    private static final String HTTP_SCHEME = "http";

    /**
     * These shared mappers are used only by isValidFormat, for the structural pre-check.
     */
    private static ObjectMapper JSON_MAPPER = ObjectMapperFactory.createJson();
    private static ObjectMapper YAML_MAPPER = ObjectMapperFactory.createYaml();
    
    /**
     * ResourceRepository
     */
    private ResourceRepository rr;
    
    /**
     * public constructor
     * @param rr ResourceRepository
     */
    public OAS30PayloadParser(ResourceRepository rr) {
        this.rr = rr;
    }

    @Override
    public TypeInfo<SwaggerParseResult> parse(URI location, byte[] data, String encoding, ContentType ct)
            throws Throwable {
        return this.parseInternal(location, data, encoding);
    }

    @Override
    public SwaggerParseResult parse(URI location, byte[] data, String encoding) throws Throwable {
        TypeInfo<SwaggerParseResult> ti = this.parseInternal(location, data, encoding);
        // Null is returned when detection failed rather than an empty parse result.
        return (!ti.type.equals(Payload.Type.blob)) ? ti.doc: null;
    }

    @Override
    public void syncExternal(Payload p, URI loc, Set<URIMap> newMaps, List<URIMap> visited, Properties conndets)
            throws Throwable {
    }
    
    private TypeInfo<SwaggerParseResult> parseInternal(URI location, byte[] data, String encoding) throws Throwable {
        TypeInfo<SwaggerParseResult> ti = new TypeInfo<SwaggerParseResult>();
        ti.type = Payload.Type.blob;
        ti.encoding = encoding;
        
        // A null encoding is treated as UTF-8.
        String oas3String = new String(data, ((encoding != null) ? encoding : "UTF-8"));
        // Blank text, or text whose root is not an object, returns a blob without invoking the
        // OpenAPI parser.
        if (!this.isValidFormat(oas3String)) {
            return ti;
        }
        try {
            OpenAPIV3Parser parser = new OpenAPIV3Parser();
            ParseOptions po = new ParseOptions();
            // A startsWith check on "http" also matches "https". Only such locations are passed to
            // readContents as the base URL for relative references, and any other scheme gets
            // null.
            boolean isHttpLocation = (null != location) && 
            		((null != location.getScheme()) && (location.getScheme().toLowerCase().startsWith(HTTP_SCHEME)));
            SwaggerParseResult result = parser.readContents(oas3String, null, po, 
            		(isHttpLocation) ? location.toString() : null);
            if (null != result.getOpenAPI()) {
            	// The resolver receives the location whenever one exists, whatever its scheme.
            	// Operations do not get the shared parameters copied into them.
            	OpenAPIResolver resolver = 
                	new OpenAPIResolver(
                		result.getOpenAPI(), 
                		new ArrayList<>(), 
                		(null != location) ? location.toString(): null, 
                		new OpenAPIResolver.Settings().addParametersToEachOperation(false), 
                		po);
                resolver.resolve(result);
            }
            // The result is checked again after resolve, and it becomes oas30 only if the OpenAPI
            // model is still present.
            if (null != result.getOpenAPI()) {
            	ti.type = Payload.Type.oas30;
            	ti.doc = result;
            }
        } catch (Exception e) {
            if (Trace.isDebugEnabled()) Trace.debug("Failed to parse OAS3 definition.", e);
        }
        
        return ti;
    }
    
	private boolean isValidFormat(String data) {
		if (StringUtils.isBlank(data)) return false;

		try {
            // Text that starts with "{" after trimming is read as JSON, and anything else as YAML.
            ObjectMapper mapper = (data.trim().startsWith("{")) ? JSON_MAPPER : YAML_MAPPER;
            // A scalar or array root is rejected. For example, plain text such as "hello" reads as
            // a YAML text node, so the result is false.
            return JsonNodeType.OBJECT.equals(mapper.readTree(data.getBytes()).getNodeType());
		} catch (IOException ioe) {
			if (Trace.isDebugEnabled()) Trace.debug("Invalid OAS3 definition format.", ioe);
		}
		return false;
	}
}
