/*
 * Turns the raw bytes of an API description into a Swagger model and tags it with the declared
 * Swagger version. parseInternal decodes the bytes and hands the text to RRSwaggerCompatConverter.
 * It then reads the same text again as a Jackson tree and runs a fixed series of steps. Those
 * steps copy onto the converted model what the tree still holds: the base path, vendor extensions,
 * api version, global and per-operation consumes and produces, parameter types, error response
 * schemas and array models. Operations in the tree are matched to the model by the exact path text
 * and by HTTP method. The model is changed in place and returned inside a TypeInfo.
 */
package com.fenlefen.rr;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeType;
import com.fenlefen.mime.ContentType;
import com.fenlefen.rr.Payload.Type;
import com.fenlefen.rr.util.IPayloadParser;
import com.fenlefen.rr.util.RRSwaggerCompatConverter;
import com.fenlefen.rr.util.TypeInfo;

import io.swagger.models.ArrayModel;
import io.swagger.models.HttpMethod;
import io.swagger.models.Model;
import io.swagger.models.Operation;
import io.swagger.models.Path;
import io.swagger.models.RefModel;
import io.swagger.models.Response;
import io.swagger.models.Swagger;
import io.swagger.models.parameters.AbstractSerializableParameter;
import io.swagger.models.parameters.BodyParameter;
import io.swagger.models.parameters.Parameter;
import io.swagger.models.properties.Property;
import io.swagger.models.properties.PropertyBuilder;
import io.swagger.models.properties.RefProperty;
import io.swagger.models.refs.RefFormat;
import io.swagger.util.Json;

import java.net.URI;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class SwaggerPayloadParser implements IPayloadParser<Swagger> {

  /**
   * Version prefixes matched with startsWith, so "1.10" also counts as 1.1; any other declared
   * version is typed swagger20.
   */
  private static final String SWAGGER_10 = "1.0";
  private static final String SWAGGER_11 = "1.1";
  private static final String SWAGGER_12 = "1.2";
  /**
   * Categories form the middle part of extension names built by formatExtensionName, for example
   * x-swaggerPath-name.
   */
  private static final String EXTENSION_CATEGORY_SWAGGER= "swagger";
  private static final String EXTENSION_CATEGORY_PATH = "swaggerPath";
  private static final String EXTENSION_CATEGORY_OPERATION = "swaggerOperation";
  /**
   * Field names read from the JSON tree; they name both the source fields and the last part of the
   * extension names.
   */
  private static final String SWAGGER_FIELD_NAME = "name";
  private static final String SWAGGER_FIELD_SUMMARY = "summary";
  private static final String SWAGGER_FIELD_TYPE = "type";
  private static final String SWAGGER_FIELD_DATA_TYPE = "dataType";
  private static final String SWAGGER_FIELD_FORMAT = "format";
  private static final String SWAGGER_FIELD_IMAGE = "image";
  private static final String SWAGGER_FIELD_STATE = "state";
  private static final String SWAGGER_FIELD_CORS = "cors";
  private static final String SWAGGER_FIELD_EXPIRED = "expired";
  private static final String SWAGGER_FIELD_DEPRECATED = "deprecated";
  private static final String SWAGGER_FIELD_RETIREMENT_DATE = "retirementDate";
  private static final String SWAGGER_FIELD_DOCUMENTATION_URL = "documentationUrl";
  private static final String SWAGGER_FIELD_BASE_PATHS = "basePaths";
  private static final String SWAGGER_FIELD_TAGS = "tags";
  private static final String SWAGGER_FIELD_RESPONSE_CLASS = "responseClass";
  private static final String SWAGGER_FIELD_RESOURCE_PATH = "resourcePath";
  private static final String SWAGGER_FIELD_RESOURCE_TYPE = "resourceType";
  private static final String SWAGGER_FIELD_APIS = "apis";
  private static final String SWAGGER_FIELD_PATH = "path";
  private static final String SWAGGER_FIELD_API_VERSION = "apiVersion";
  private static final String SWAGGER_FIELD_CONSUMES = "consumes";
  private static final String SWAGGER_FIELD_PRODUCES = "produces";
  private static final String SWAGGER_FIELD_OPERATIONS = "operations";
  private static final String SWAGGER_FIELD_METHOD = "method";
  private static final String SWAGGER_FIELD_HTTP_METHOD = "httpMethod";
  private static final String SWAGGER_FIELD_PARAMETERS = "parameters";
  private static final String SWAGGER_FIELD_ITEMS = "items";
  private static final String SWAGGER_FIELD_MODELS = "models";
  private static final String SWAGGER_FIELD_REF = "$ref";
  private static final String SWAGGER_FIELD_ERROR_RESPONSES = "errorResponses";
  private static final String SWAGGER_FIELD_CODE = "code";
  private static final String SWAGGER_FIELD_SCHEMA = "schema";


  public SwaggerPayloadParser(ResourceRepository rr) {
  }

  /**
   * Returns the whole TypeInfo, so a caller sees the blob type instead of only a null document.
   */
  @Override
  public TypeInfo<Swagger> parse(URI location, byte[] data, String encoding, ContentType ct) throws Throwable {
    return parseInternal(data, encoding);
  }

  /**
   * Yields null for every blob result. That covers both input the converter rejects and a
   * converted document with no swaggerVersion field.
   */
  @Override
  public Swagger parse(URI location, byte[] data, String encoding) throws Throwable {
    TypeInfo<Swagger> ti = parseInternal(data, encoding);
    return (!ti.type.equals(Type.blob)) ? ti.doc : null;
  }

  @Override
  public void syncExternal(Payload p, URI loc, Set<URIMap> newMaps, List<URIMap> visited, Properties conndets) throws Throwable {
  }

  /**
   * Starts as a blob that records the encoding. Only a recognised document with a swaggerVersion
   * field gets another type and a doc.
   */
  private TypeInfo<Swagger> parseInternal(byte[] data, String encoding) throws Throwable {
    TypeInfo<Swagger> ti = new TypeInfo<>();
    ti.type = Type.blob;
    ti.encoding = encoding;

    // A null encoding falls back to UTF-8. An unknown charset name makes the String constructor
    // throw UnsupportedEncodingException, which leaves this method through its throws clause.
    String swaggerAsString = new String(data, (encoding != null) ? encoding : "UTF-8");

    Swagger swagger = new RRSwaggerCompatConverter().read(swaggerAsString);
    if(null == swagger)
    {
      // not a swagger file. Treat as binary blob
      return ti;
    }
    else
    {
      // get the json node of the swagger file so that we can get the fields directly. 
      JsonNode jsonNode = Json.mapper().readTree(swaggerAsString);
      
      // With no swaggerVersion field, ti keeps the blob type and a null doc even though the
      // converter built a model, and no post-processing runs.
      JsonNode swaggerVersion = jsonNode.get("swaggerVersion");
      if (swaggerVersion != null) 
      {
        String version = swaggerVersion.asText();
        // Prefix match: "1.0" and "1.0.1" both become swagger10, "1.2" becomes swagger12, "2.0"
        // falls through to swagger20.
        if (version.startsWith(SWAGGER_10)) 
        {
            ti.type = Type.swagger10;
        } 
        else if (version.startsWith(SWAGGER_11)) 
        {
            // A 1.1 declaration with a top-level name field is the extended variant swagger11ex.
            ti.type = (null != jsonNode.get(SWAGGER_FIELD_NAME)) ? Type.swagger11ex : Type.swagger11;
        }
        else if(version.startsWith(SWAGGER_12))
        {
            ti.type = Type.swagger12;
        }
        else
        {
            ti.type = Type.swagger20;
        }

        // Each step below reads the tree and writes into the same Swagger object, which is
        // attached to ti only after all of them finish.
        postProcessBasePath(ti.type,swagger,jsonNode);
        postProcessVendorExtensions(ti.type,swagger,jsonNode);
        postProcessApiVersion(swagger,jsonNode);
        postProcessGlobalConsumes(swagger, jsonNode);
        postProcessGlobalProduces(swagger, jsonNode);
        postProcessOperations(ti.type, swagger,jsonNode);
        postProcessModels(swagger,jsonNode);
        ti.doc = swagger;
      }
    }

    return ti;
  }

  /**
   * For 1.0 and 1.1 the resource path replaces the base path. For 1.2 it is appended only when
   * some api path does not already begin with it.
   */
  private void postProcessBasePath(Type type, Swagger swagger, JsonNode jsonNode)
  {
    if(type.equals(Type.swagger10) || type.equals(Type.swagger11) || type.equals(Type.swagger11ex))
    {
      // getResourcePath adds a leading slash, so "pets" is compared and stored as "/pets".
      String resourcePath = getResourcePath(jsonNode);
      if(StringUtils.isNotEmpty(resourcePath))
      {
        if(!resourcePath.equals(swagger.getBasePath()))
        {
          swagger.setBasePath(resourcePath);
        }
      }
    }
    else if(type.equals(Type.swagger12))
    {
      String resourcePath = getResourcePath(jsonNode);
      if(StringUtils.isNotEmpty(resourcePath)) 
      {
        // Stays true when every api path starts with the resource path, and also when the apis
        // array is empty.
        boolean normalizeResourcePath = true;

        JsonNode apisNode = jsonNode.get(SWAGGER_FIELD_APIS);
        ArrayNode apisArray = (ArrayNode)apisNode;
        Iterator<JsonNode> it = apisArray.iterator();

        while(it.hasNext())
        {
          JsonNode pathNode = it.next();
          String apiPath = getNodeAsString(pathNode.get(SWAGGER_FIELD_PATH));

          if(!apiPath.startsWith(resourcePath))
          {
            // The resource path is appended to the basePath unless every api path already starts with it.
            normalizeResourcePath = false;
            break;
          }
        }

        if(!normalizeResourcePath)
        {
          swagger.setBasePath(String.format("%s%s", swagger.getBasePath(), resourcePath));
        }
      }
    }
  }

  /**
   * The resource type goes under x-swagger-resourceType for every version. The other 1.x fields
   * are copied only for 1.1, 1.1 extended and 1.2, so 1.0 and 2.0 get just this one extension.
   */
  private void postProcessVendorExtensions(Type type, Swagger swagger, JsonNode jsonNode)
  {
      // record the swagger api declaration type as a vendor extension.
      swagger.setVendorExtension(formatExtensionName(EXTENSION_CATEGORY_SWAGGER, SWAGGER_FIELD_RESOURCE_TYPE), type.toString());

      // carry the 1.1 or 1.2 fields over to the converted schema as vendor extensions.
      if(type.equals(Type.swagger11) || type.equals(Type.swagger11ex) || type.equals(Type.swagger12)) {
        addVendorExtensions(swagger, jsonNode);
      }
  }

  /**
   * A JSON null apiVersion counts as missing. The model must already carry an Info object for the
   * version to be cleared.
   */
  private void postProcessApiVersion(Swagger swagger, JsonNode jsonNode)
  {
    // clear the version when the source has no apiVersion.
    JsonNode apiVersion = jsonNode.get(SWAGGER_FIELD_API_VERSION);
    if(null == apiVersion || apiVersion.isNull()) 
    {
      swagger.getInfo().setVersion(null);
    }
  }

  /**
   * When the key is present, the deduplicated list replaces the global consumes. An empty array or
   * a value that is not an array sets it to null. Example: ["a","b","a",3] gives ["a","b"],
   * because non-string entries are dropped.
   */
  private void postProcessGlobalConsumes(Swagger swagger,JsonNode jsonNode)
  {
    if (jsonNode.has(SWAGGER_FIELD_CONSUMES)) 
    {
      List<String> consumesSet = removeDuplicatesFromArrayType(jsonNode.get(SWAGGER_FIELD_CONSUMES));
      swagger.setConsumes(!consumesSet.isEmpty() ? new ArrayList<>(consumesSet) : null);
    }
  }

  /**
   * Same rule as consumes. A present but empty or non-array produces value clears the model's
   * global produces.
   */
  private void postProcessGlobalProduces(Swagger swagger,JsonNode jsonNode)
  {
    if (jsonNode.has(SWAGGER_FIELD_PRODUCES)) 
    {
      List<String> producesSet = removeDuplicatesFromArrayType(jsonNode.get(SWAGGER_FIELD_PRODUCES));
      swagger.setProduces(!producesSet.isEmpty() ? new ArrayList<>(producesSet) : null);
    }
  }

  private void postProcessOperations(Type type, Swagger swagger, JsonNode jsonNode) {
    // Match each operation node of a 1.1 declaration to the converted operation of its path.
    if(!type.equals(Type.swagger11ex) && !type.equals(Type.swagger11))
      return;

    // Operations are skipped when the declaration has no apis array, when a path is not in the
    // model, or when an entry has no operations array.
    JsonNode apisNode = jsonNode.get(SWAGGER_FIELD_APIS);

    if(null == apisNode || !apisNode.getNodeType().equals(JsonNodeType.ARRAY))
      return;

    Iterator<JsonNode> apisIterator = ((ArrayNode)apisNode).iterator();
    while(apisIterator.hasNext())
    {
      JsonNode pathNode = apisIterator.next();
      // The model path is looked up by the api path text exactly as written in the tree.
      Path path = swagger.getPath(pathNode.get(SWAGGER_FIELD_PATH).asText());
      JsonNode operationsNode = pathNode.get(SWAGGER_FIELD_OPERATIONS);
      if(null == path || null == operationsNode || !operationsNode.getNodeType().equals(JsonNodeType.ARRAY))
        continue;

      Iterator<JsonNode> operationsIterator = ((ArrayNode)operationsNode).iterator();
      while(operationsIterator.hasNext())
      {
        JsonNode operationNode = operationsIterator.next();
        // getOperationMethod prefers method over httpMethod. A wildcard or a missing method leaves
        // the operation unmatched.
        String httpMethod = getOperationMethod(operationNode);

        if(null == httpMethod)
          continue;

        if("*".equals(httpMethod))
          continue;

        // The method is upper-cased, so "get" maps to HttpMethod.GET. A name outside that enum
        // makes valueOf throw IllegalArgumentException, which ends the whole parse.
        Operation op = path.getOperationMap().get(HttpMethod.valueOf(httpMethod.toUpperCase()));
        
        if(null == op)
          continue;

        postProcessProducesConsumes(op,operationNode);
        postProcessParameters(op, operationNode.get(SWAGGER_FIELD_PARAMETERS));
        postProcessResponseSchema(op, operationNode.get(SWAGGER_FIELD_ERROR_RESPONSES));
      }
    }
  }

  /**
   * A non-empty list in the tree replaces the operation's list. Otherwise the model's own list is
   * deduplicated in place of it.
   */
  private void postProcessProducesConsumes(Operation op,JsonNode operationNode)
  {
    if(null != operationNode)
    {
      List<String> producesList = removeDuplicatesFromArrayType(operationNode, SWAGGER_FIELD_PRODUCES);
      if (!producesList.isEmpty())
      {
          op.produces(new ArrayList<>(producesList));
      } 
      else 
      {
          op.produces(removeDuplicatesFromList(op.getProduces()));
      }

      List<String> consumesList = removeDuplicatesFromArrayType(operationNode, SWAGGER_FIELD_CONSUMES);
      if (!consumesList.isEmpty())
      {
          op.consumes(new ArrayList<>(consumesList));
      } 
      else 
      {
          op.consumes(removeDuplicatesFromList(op.getConsumes()));
      }
    }
  }

  /**
   * Null lists and lists of zero or one element come back as the same instance. Longer lists are
   * rebuilt in first-seen order without nulls, for example ["a",null,"a"] gives ["a"].
   */
  private List<String> removeDuplicatesFromList(List<String> list) {
    if (list != null && list.size() > 1) {
        Set<String> uniqueSet = new LinkedHashSet<>();
        for (String s : list) {
            if (s != null) {
                uniqueSet.add(s);
            }
        }
        return new ArrayList<>(uniqueSet);
    }
    else
    {
      return list;
    }
  }

  /**
   * operationNode must not be null, because get is called on it directly.
   */
  private List<String> removeDuplicatesFromArrayType(JsonNode operationNode, String fieldName)
  {
    return removeDuplicatesFromArrayType(operationNode.get(fieldName));
  }

  /**
   * Always returns a new list, which is empty when the node is missing or not an array. Only
   * string entries are kept, and the first occurrence decides the order.
   */
  private List<String> removeDuplicatesFromArrayType(JsonNode jsonNode) 
  {
      Set<String> uniqueSet = new LinkedHashSet<>();
      if (null != jsonNode && jsonNode.getNodeType().equals(JsonNodeType.ARRAY)) {
          Iterator<JsonNode> nodeIterator = ((ArrayNode) jsonNode).iterator();
          while (nodeIterator.hasNext()) {
              JsonNode nodeEntry = nodeIterator.next();
              String nodeAsString = getNodeAsString(nodeEntry);
              if (nodeAsString != null) {
                  uniqueSet.add(nodeAsString);
              }
          }
      }
      return new ArrayList<>(uniqueSet);
  }


  /**
   * Each tree parameter is matched to the first model parameter with the same name. A tree entry
   * without a string name matches none, so it is skipped.
   */
  private void postProcessParameters(Operation op, JsonNode jsonNode)
  {
    if(null == jsonNode || !jsonNode.getNodeType().equals(JsonNodeType.ARRAY))
      return;
    Iterator<JsonNode> parametersIterator = ((ArrayNode)jsonNode).iterator();
    List<Parameter> parameters = op.getParameters();
    while (parametersIterator.hasNext())
    {
      JsonNode parameterNode = parametersIterator.next();
      if(null == parameterNode || !parameterNode.getNodeType().equals(JsonNodeType.OBJECT))
        continue;
      String parameterName = getNodeAsString(parameterNode.get(SWAGGER_FIELD_NAME));
      // Restore the declared data type and format on the converted parameter.
      String parameterDataType = getNodeAsString(parameterNode.get(SWAGGER_FIELD_DATA_TYPE));
      String parameterFormat = getNodeAsString(parameterNode.get(SWAGGER_FIELD_FORMAT));

      Parameter parameter = parameters.stream().filter(p -> p.getName().equals(parameterName)).findFirst().orElse(null);

      if(parameter instanceof AbstractSerializableParameter)
      {
        AbstractSerializableParameter<?> serializable = (AbstractSerializableParameter<?>)parameter;

        // A parameter the converter left as type ref gets a concrete type from the declared
        // dataType. integer becomes integer with format int32, file and number keep their names,
        // and date becomes string with format date. Any other dataType leaves ref in place.
        if(serializable.getType().equals("ref"))
        {
          if("integer".equals(parameterDataType))
          {
            serializable.setType(parameterDataType);
            serializable.setFormat("int32");
          }
          else if("file".equals(parameterDataType))
          {
            serializable.setType(parameterDataType);
          }
          else if("number".equals(parameterDataType))
          {
            serializable.setType(parameterDataType);
          }
          else if("date".equals(parameterDataType))
          {
              serializable.setType("string");
              serializable.setFormat(parameterDataType);
          }
        }
        else if(serializable.getType().equals("array"))
        {
          // need to post process ref items and array items. 
          if(null != serializable.getItems() && serializable.getItems().getType().equals("array"))
          {
            JsonNode itemsNode = parameterNode.get(SWAGGER_FIELD_ITEMS);
            String arrayType = getNodeAsString(itemsNode.get(SWAGGER_FIELD_TYPE));
            String arrayFormat = getNodeAsString(itemsNode.get(SWAGGER_FIELD_FORMAT));
            String arrayRef = getNodeAsString(itemsNode.get(SWAGGER_FIELD_REF));

            // A built property wins. The tree's $ref is used only when PropertyBuilder returns
            // null for the given type and format.
            Property innerType = PropertyBuilder.build(arrayType, arrayFormat, null);

            if(innerType != null)
            {
              serializable.setItems(innerType);
            }
            else if(StringUtils.isNotEmpty(arrayRef))
            {
              serializable.setItems(new RefProperty(arrayRef, RefFormat.INTERNAL));
            }            
          }
        }
        else
        {
          // keep the declared format of a string parameter that has none.
          if("string".equals(parameterDataType) && StringUtils.isEmpty(serializable.getFormat()) && StringUtils.isNotEmpty(parameterFormat))
          {
            serializable.setFormat(parameterFormat);
          }
        }
      } 
      else if(parameter instanceof BodyParameter)
      {
        // a dataType such as array[Pet] becomes an array schema of refs to Pet.
        String swagger11exArrayPrefix = "array[";
        if(StringUtils.isNotBlank(parameterDataType) && parameterDataType.startsWith(swagger11exArrayPrefix))
        {
          // Strips the six-character prefix and the last character whatever it is: "array[Pet]"
          // gives "Pet", while "array[]" gives an empty name and is skipped.
          String refType = parameterDataType.substring(swagger11exArrayPrefix.length(), parameterDataType.length() - 1);
          if(StringUtils.isNotEmpty(refType))
          {
            ArrayModel arrayModel = new ArrayModel();
            arrayModel.setItems(new RefProperty(refType, RefFormat.INTERNAL));

            BodyParameter bodyParameter = (BodyParameter)parameter;
            bodyParameter.setSchema(arrayModel);
          }
        }
      }
    }
  }

  /**
   * An error response is filled in only when its code is a JSON number, the model has a response
   * under that code's decimal text, that response has no schema yet and the tree gives an object
   * schema.
   */
  private void postProcessResponseSchema(Operation op, JsonNode jsonNode)
  {
    if(null == jsonNode || !jsonNode.getNodeType().equals(JsonNodeType.ARRAY))
      return;

    Iterator<JsonNode> errorResponsesIterator = ((ArrayNode)jsonNode).iterator();
    Map<String, Response> responses = op.getResponses();

    while(errorResponsesIterator.hasNext())
    {
      JsonNode errorResponseNode = errorResponsesIterator.next();
      JsonNode schemaNode = errorResponseNode.get(SWAGGER_FIELD_SCHEMA);
      // A code written as the string "404" is not a number and is skipped. A number is read with
      // asLong, so 404.5 is looked up as "404".
      Long code = getNodeAsLong(errorResponseNode.get(SWAGGER_FIELD_CODE));

      if(null == code)
        continue;

      Response response = responses.get(code.toString());

      if(null == response || response.getResponseSchema() != null || null == schemaNode)
          continue;
      
      if(!schemaNode.getNodeType().equals(JsonNodeType.OBJECT))
        continue;

      String ref = getNodeAsString(schemaNode.get(SWAGGER_FIELD_REF));
      // A $ref becomes an internal RefModel; any other object is converted to a Model by the
      // Jackson mapper.
      if(StringUtils.isNotEmpty(ref))
      {
        response.setResponseSchema(new RefModel(ref, RefFormat.INTERNAL));
      }
      else
      {
        response.setResponseSchema(Json.mapper().convertValue(schemaNode, Model.class));
      }
    }
  }

  private void postProcessModels(Swagger swagger, JsonNode jsonNode)
  {
    // Rebuild the 1.x models of type array as ArrayModel definitions.
    JsonNode models = jsonNode.get(SWAGGER_FIELD_MODELS);
    // Models must be a JSON object keyed by model name; any other shape leaves the definitions
    // alone.
    if(null == models || !models.isObject())
      return;

    Iterator<String> keys = models.fieldNames();
    while(keys.hasNext())
    {
      String key = keys.next();
      JsonNode model = models.get(key);
      String type = getNodeAsString(model.get(SWAGGER_FIELD_TYPE));
      // Only models whose type is "array", in any letter case, are considered. They must already
      // be in the definitions and not already be an ArrayModel.
      if(null != type && "array".equalsIgnoreCase(type))
      {
        if(null == swagger.getDefinitions() || !swagger.getDefinitions().containsKey(key))
          continue;
        Model existing = swagger.getDefinitions().get(key);
        if(null != existing && existing instanceof ArrayModel)
          continue;

        ArrayModel arrayModel = new ArrayModel();
        JsonNode items = model.get(SWAGGER_FIELD_ITEMS);
        String arrayType = getNodeAsString(items.get(SWAGGER_FIELD_TYPE));
        String arrayFormat = getNodeAsString(items.get(SWAGGER_FIELD_FORMAT));
        String arrayRef = getNodeAsString(items.get(SWAGGER_FIELD_REF));

        // A type and format that PropertyBuilder can build set the items first. A $ref in the
        // items node then takes their place.
        Property innerType = PropertyBuilder.build(arrayType, arrayFormat, null);

        if(innerType != null)
        {
          arrayModel.setItems(innerType);
        }
        
        if(StringUtils.isNotEmpty(arrayRef))
        {
          arrayModel.setItems(new RefProperty(arrayRef, RefFormat.INTERNAL));
        }
        else if(innerType == null)
        {
          arrayModel.setItems(new RefProperty(type, RefFormat.INTERNAL));
        }

        // The new ArrayModel replaces the definition stored under the same model name.
        swagger.getDefinitions().put(key, arrayModel);
      }
    }
  }

  /**
   * Declaration-level fields are copied first, then path and operation fields from the apis array.
   */
  private void addVendorExtensions(Swagger swagger, JsonNode jsonNode)
  {
    addSwaggerVendorExtensions(swagger, jsonNode);
    addPathVendorExtensions(swagger, jsonNode.get(SWAGGER_FIELD_APIS));
  }

  /**
   * Each field is copied only when its JSON type matches the getter. Strings go through
   * getNodeAsString, cors, expired and deprecated as booleans, retirementDate as a Long, basePaths
   * as a list and tags as a map. A wrong-typed value such as "cors":"true" is left out.
   */
  private void addSwaggerVendorExtensions(Swagger swagger, JsonNode jsonNode)
  {
    // value is an Object so that the same variable can hold a String, Boolean, Long or List.
    // Example: "resourcePath":"/pets" is stored as x-swagger-resourcePath with the value "/pets".
    Object value = getNodeAsString(jsonNode.get(SWAGGER_FIELD_RESOURCE_PATH));
    if(null != value)
      swagger.setVendorExtension(formatExtensionName(EXTENSION_CATEGORY_SWAGGER, SWAGGER_FIELD_RESOURCE_PATH), value);

    value = getNodeAsString(jsonNode.get(SWAGGER_FIELD_NAME));
    if(null != value)
      swagger.setVendorExtension(formatExtensionName(EXTENSION_CATEGORY_SWAGGER, SWAGGER_FIELD_NAME), value);
    
    value = getNodeAsString(jsonNode.get(SWAGGER_FIELD_SUMMARY));
    if(null != value)
      swagger.setVendorExtension(formatExtensionName(EXTENSION_CATEGORY_SWAGGER, SWAGGER_FIELD_SUMMARY), value);
    
    value = getNodeAsString(jsonNode.get(SWAGGER_FIELD_TYPE));
    if(null != value)
      swagger.setVendorExtension(formatExtensionName(EXTENSION_CATEGORY_SWAGGER, SWAGGER_FIELD_TYPE), value);

    value = getNodeAsString(jsonNode.get(SWAGGER_FIELD_IMAGE));
    if(null != value)
      swagger.setVendorExtension(formatExtensionName(EXTENSION_CATEGORY_SWAGGER, SWAGGER_FIELD_IMAGE), value);

    value = getNodeAsString(jsonNode.get(SWAGGER_FIELD_STATE));
    if(null != value)
      swagger.setVendorExtension(formatExtensionName(EXTENSION_CATEGORY_SWAGGER, SWAGGER_FIELD_STATE), value);

    value = getNodeAsBool(jsonNode.get(SWAGGER_FIELD_CORS));
    if(null != value)
      swagger.setVendorExtension(formatExtensionName(EXTENSION_CATEGORY_SWAGGER, SWAGGER_FIELD_CORS), value);

    value = getNodeAsBool(jsonNode.get(SWAGGER_FIELD_EXPIRED));
    if(null != value)
      swagger.setVendorExtension(formatExtensionName(EXTENSION_CATEGORY_SWAGGER, SWAGGER_FIELD_EXPIRED), value);

    value = getNodeAsBool(jsonNode.get(SWAGGER_FIELD_DEPRECATED));
    if(null != value)
      swagger.setVendorExtension(formatExtensionName(EXTENSION_CATEGORY_SWAGGER, SWAGGER_FIELD_DEPRECATED), value);

    value = getNodeAsLong(jsonNode.get(SWAGGER_FIELD_RETIREMENT_DATE));
    if(null != value)
      swagger.setVendorExtension(formatExtensionName(EXTENSION_CATEGORY_SWAGGER, SWAGGER_FIELD_RETIREMENT_DATE), value);

    value = getNodeAsString(jsonNode.get(SWAGGER_FIELD_DOCUMENTATION_URL));
    if(null != value)
      swagger.setVendorExtension(formatExtensionName(EXTENSION_CATEGORY_SWAGGER, SWAGGER_FIELD_DOCUMENTATION_URL), value);

    value = getNodeAsList(jsonNode.get(SWAGGER_FIELD_BASE_PATHS));
    if(null != value)
      swagger.setVendorExtension(formatExtensionName(EXTENSION_CATEGORY_SWAGGER, SWAGGER_FIELD_BASE_PATHS), value);

    JsonNode tagsNode = jsonNode.get(SWAGGER_FIELD_TAGS);
    if(null != tagsNode && tagsNode.getNodeType().equals(JsonNodeType.OBJECT))
    {
      // convertValue builds a raw Map, so the declared element types are not checked and the
      // values keep the shape they had in the JSON.
      @SuppressWarnings("unchecked")
      Map<String,List<String>> map = Json.mapper().convertValue(tagsNode, Map.class);
      swagger.setVendorExtension(formatExtensionName(EXTENSION_CATEGORY_SWAGGER, SWAGGER_FIELD_TAGS), map);
    }
  }

  /**
   * A path name is stored as x-swaggerPath-name only when the model has that path. The path's
   * operations are then handled, and a null path makes that step return at once.
   */
  private void addPathVendorExtensions(Swagger swagger, JsonNode jsonNode)
  {
    if(null == jsonNode || !jsonNode.getNodeType().equals(JsonNodeType.ARRAY))
      return;

    ArrayNode apisArray = (ArrayNode)jsonNode;

    Iterator<JsonNode> it = apisArray.iterator();

    while(it.hasNext())
    {
      JsonNode pathNode = it.next();
      Path path = swagger.getPath(pathNode.get(SWAGGER_FIELD_PATH).asText());
      Object value = getNodeAsString(pathNode.get(SWAGGER_FIELD_NAME));
      if(null != value && null != path)
        path.setVendorExtension(formatExtensionName(EXTENSION_CATEGORY_PATH, SWAGGER_FIELD_NAME), value);
      addOperationVendorExtensions(path, pathNode.get(SWAGGER_FIELD_OPERATIONS));
    }
  }

  /**
   * Operations are matched by method just as in postProcessOperations. responseClass,
   * documentationUrl, type, cors and an object-valued tags node are then copied as
   * x-swaggerOperation extensions.
   */
  private void addOperationVendorExtensions(Path p, JsonNode jsonNode)
  {
    if(null == p || null == jsonNode || !jsonNode.getNodeType().equals(JsonNodeType.ARRAY))
      return;

    ArrayNode operationsArray = (ArrayNode)jsonNode;
    Iterator<JsonNode> it = operationsArray.iterator();

    while(it.hasNext())
    {
      JsonNode operationNode = it.next();
      String httpMethod = getOperationMethod(operationNode);

      if(null == httpMethod)
        continue;

      if("*".equals(httpMethod))
        continue;

      Operation op = p.getOperationMap().get(HttpMethod.valueOf(httpMethod.toUpperCase()));
      if(null != op)
      {
        Object value = getNodeAsString(operationNode.get(SWAGGER_FIELD_RESPONSE_CLASS));
        if(null != value)
          op.setVendorExtension(formatExtensionName(EXTENSION_CATEGORY_OPERATION, SWAGGER_FIELD_RESPONSE_CLASS), value);
        
        value = getNodeAsString(operationNode.get(SWAGGER_FIELD_DOCUMENTATION_URL));
        if(null != value)
          op.setVendorExtension(formatExtensionName(EXTENSION_CATEGORY_OPERATION, SWAGGER_FIELD_DOCUMENTATION_URL), value);

        value = getNodeAsString(operationNode.get(SWAGGER_FIELD_TYPE));
        if(null != value)
          op.setVendorExtension(formatExtensionName(EXTENSION_CATEGORY_OPERATION, SWAGGER_FIELD_TYPE), value);
        
        value = getNodeAsBool(operationNode.get(SWAGGER_FIELD_CORS));
        if(null != value)
          op.setVendorExtension(formatExtensionName(EXTENSION_CATEGORY_OPERATION, SWAGGER_FIELD_CORS), value);
        
        JsonNode tagsNode = operationNode.get(SWAGGER_FIELD_TAGS);
        if(null != tagsNode && tagsNode.getNodeType().equals(JsonNodeType.OBJECT))
        {
          @SuppressWarnings("unchecked")
          Map<String,List<String>> map = Json.mapper().convertValue(tagsNode, Map.class);
          op.setVendorExtension(formatExtensionName(EXTENSION_CATEGORY_OPERATION, SWAGGER_FIELD_TAGS), map);
        }

        // Every matched operation gets an empty tag list, whether or not the tree had tags. The
        // tree's tags object survives only as the extension above.
        op.setTags(new ArrayList<>());
      }
    }
  }

  /**
   * Example: "pets" gives "/pets" and "/pets" stays as it is. A null or empty value is returned
   * unchanged.
   */
  private static String getResourcePath(JsonNode node) 
  {
    String resourcePath = getNodeAsString(node.get(SWAGGER_FIELD_RESOURCE_PATH));
    if(StringUtils.isNotEmpty(resourcePath) && !resourcePath.startsWith("/")) {
      resourcePath = String.format("/%s", resourcePath);
    }

    return resourcePath;
  }

  /**
   * When method is present but is not a string, the result is null even if httpMethod is set,
   * because httpMethod is read only when method is absent.
   */
  private static String getOperationMethod(JsonNode node)
  {
    return node.has(SWAGGER_FIELD_METHOD) ? getNodeAsString(node.get(SWAGGER_FIELD_METHOD)) : 
          node.has(SWAGGER_FIELD_HTTP_METHOD) ? getNodeAsString(node.get(SWAGGER_FIELD_HTTP_METHOD)) : 
          null;
  }

  /**
   * Each getNodeAs helper returns null for a missing node and for any node whose JSON type
   * differs. A numeric "5" therefore gives no string.
   */
  private static String getNodeAsString(JsonNode node)
  {
    return (null != node && node.getNodeType().equals(JsonNodeType.STRING)) ? node.asText() : null;
  }

  private static Boolean getNodeAsBool(JsonNode node)
  {
    return (null != node && node.getNodeType().equals(JsonNodeType.BOOLEAN)) ? node.asBoolean() : null;
  }

  /**
   * Integer and floating JSON numbers both pass; asLong drops any fraction.
   */
  private static Long getNodeAsLong(JsonNode node)
  {
    return (null != node && node.getNodeType().equals(JsonNodeType.NUMBER)) ? node.asLong() : null;
  }

  /**
   * The list comes from Jackson's default conversion. The String element type is unchecked, so
   * entries keep their JSON types.
   */
  private static List<String> getNodeAsList(JsonNode node)
  {
    if(null != node && node.getNodeType().equals(JsonNodeType.ARRAY))
    {
       @SuppressWarnings("unchecked")
       List<String> list = Json.mapper().convertValue(node, List.class);
       return list;
    }
    else
    {
      return null;
    }
  }

  /**
   * Example: prefix "swaggerOperation" and field "cors" give "x-swaggerOperation-cors".
   */
  private static String formatExtensionName(String prefix, String field)
  {
    return String.format("x-%s-%s", prefix, field);
  }
}
