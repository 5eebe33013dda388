/*
 * Extends the Swagger converter so that version 1.2 input survives conversion. Resource listings
 * and API declarations are parsed and migrated with the library migrators, returning null instead
 * of throwing on failure. convert repairs every declaration before handing off to the parent: it
 * fills absent model property maps, and it replaces each wildcard operation listed in the resource
 * listing with one copy per HTTP method, built by createOperations.
 */
package com.fenlefen.rr.util;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeType;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fenlefen.trace.Trace;

import io.swagger.models.Method;
import io.swagger.models.Swagger;
import io.swagger.models.apideclaration.Api;
import io.swagger.models.apideclaration.ApiDeclaration;
import io.swagger.models.apideclaration.Model;
import io.swagger.models.apideclaration.Operation;
import io.swagger.models.auth.AuthorizationValue;
import io.swagger.models.resourcelisting.ApiListingReference;
import io.swagger.models.resourcelisting.ResourceListing;
import io.swagger.parser.SwaggerCompatConverter;
import io.swagger.report.MessageBuilder;
import io.swagger.transform.migrate.ApiDeclarationMigrator;
import io.swagger.transform.migrate.ResourceListingMigrator;
import io.swagger.util.Json;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;

// Normalizes Swagger 1.2 documents (missing model properties, wildcard
// "*" operations) before converting them to Swagger 2.0.
public class RRSwaggerCompatConverter extends SwaggerCompatConverter {
    public ResourceListing readResourceListing(String input, MessageBuilder messages, List<AuthorizationValue> auths){
        ResourceListing output = null;
        JsonNode jsonNode = null;
        try{
            jsonNode = Json.mapper().readTree(input);
            ResourceListingMigrator  migrator = new ResourceListingMigrator();
            JsonNode transformed = migrator.migrate(messages, jsonNode);
            output = Json.mapper().convertValue(transformed, ResourceListing.class);
            return output;
        } catch (Throwable t){
            // Any failure, including parse or migration errors, yields null with nothing logged.
            return null;
        }
    }

    public ApiDeclaration readDeclaration(String input, MessageBuilder messages, List<AuthorizationValue> auths){
        ApiDeclaration output = null;
        try{
            JsonNode jsonNode = Json.mapper().readTree(input);
            // The top-level authorizations field is dropped before migration, so authorization
            // definitions at this level never reach the converted declaration.
            if(jsonNode.isObject()){
                ((ObjectNode)jsonNode).remove("authorizations");
            }

            ApiDeclarationMigrator  migrator = new ApiDeclarationMigrator();
            JsonNode transformed = migrator.migrate(messages, jsonNode);
            output = Json.mapper().convertValue(transformed, ApiDeclaration.class);
        } catch (IllegalArgumentException e){
            // Both failure branches leave the method returning null; only the general Exception
            // branch logs first.
            return null;
        } catch (Exception e){
            Trace.info("failed to read api declaration", e);
        }
        return output;
    }

    @Override
    public Swagger convert(ResourceListing resourceListing, List<ApiDeclaration> apiDeclarations) {
        // Each declaration is repaired in place before the parent converts the whole set.
        for (ApiDeclaration apiDeclaration : apiDeclarations) {
            normalizeModels(apiDeclaration);
            normalizeOperations(resourceListing, apiDeclaration);
        }
        return super.convert(resourceListing, apiDeclarations);
    }

    private void normalizeModels(ApiDeclaration apiDeclaration) {
        Iterator<Map.Entry<String, Model>> it = apiDeclaration.getModels().entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Model> pair = it.next();
            Model model = pair.getValue();
            // A model with no properties map gets an empty one, so code that reads properties sees
            // a map rather than null.
            if(model.getProperties() == null) {
                model.setProperties(new HashMap<>());
            }
        }
    }

    private void normalizeOperations(ResourceListing resourceListing, ApiDeclaration apiDeclaration) {

        for (ApiListingReference apiRef : resourceListing.getApis()) {

            // The listing's operations array is not a typed field, so it is read from the extra
            // fields; references without an array are skipped.
            JsonNode operations = apiRef.getExtraFields().get("operations");
            if(null == operations || !operations.getNodeType().equals(JsonNodeType.ARRAY)) {
                continue;
            }
            Iterator<JsonNode> it = ((ArrayNode)operations).iterator();
            while(it.hasNext()){
                JsonNode operation = it.next();
                JsonNode httpMethod = operation.get("httpMethod");
                // Only operations whose httpMethod is the string "*" are expanded; every other
                // operation is left as is.
                if(null == httpMethod || !httpMethod.getNodeType().equals(JsonNodeType.STRING) || !"*".equals(httpMethod.asText())){
                    continue;
                }
                JsonNode name = operation.get("nickname");
                // The nickname links the listing entry to the declaration's operation; when no
                // operation matches, the entry is ignored.
                Pair<Api, Operation> opTuple = findOperation(apiDeclaration, name.asText());
                if(null == opTuple){
                    continue;
                }
                Operation op =  opTuple.getRight();
                Api api = opTuple.getLeft();
                List<Operation> ops = createOperations(op);
                // The wildcard is removed before copies are added, so isOperationPresent checks
                // only the other operations. For example, if the api already has a GET named
                // "list" and a wildcard "list", the existing GET stays and a copy is added for
                // every other method.
                api.getOperations().remove(op);
                for(Operation o : ops){
                    if(!isOperationPresent(api, name.asText(), o.getMethod()))
                        api.getOperations().add(o);
                }
            }
        }

    }

    /**
     * Searches the declaration's apis in order and returns the first operation with this nickname
     * together with its api. An empty or null name returns null without searching.
     */
    private static Pair<Api, Operation> findOperation(ApiDeclaration apiDeclaration, String name) {
        if(StringUtils.isEmpty(name))
            return null;

        for(Api api : apiDeclaration.getApis()){
            Optional<Operation> op = api.getOperations().stream().filter(a -> a.getNickname().equals(name)).findFirst();
            if(op.isPresent())
                return ImmutablePair.of(api, op.get());
        }
        return null;
    }

    /**
     * True when an operation with both this nickname and this method already exists in the api.
     */
    private static boolean isOperationPresent(Api api, String name, Method method) {
        return api.getOperations().stream().filter(a -> a.getNickname().equals(name) && method.equals(a.getMethod())).findFirst().isPresent();
    }

    /**
     * Builds one operation per Method constant, each copying the blueprint's fields; a null
     * blueprint gives an empty list.
     */
    private static List<Operation> createOperations(Operation opBluePrint){
        List<Operation> operations = new ArrayList<Operation>();
        if(null == opBluePrint) return operations;

        for(Method m : Method.values()){
            Operation op = new Operation();
            op.setMethod(m);
            // Elements are added by reference, so parameters and response messages are the same
            // objects across all copies.
            op.getConsumes().addAll(opBluePrint.getConsumes());
            op.getProduces().addAll(opBluePrint.getProduces());
            op.getParameters().addAll(opBluePrint.getParameters());
            op.getAuthorizations().putAll(opBluePrint.getAuthorizations());
            op.getResponseMessages().addAll(opBluePrint.getResponseMessages());
            if(null != opBluePrint.getDeprecated())
                op.setDeprecated(opBluePrint.getDeprecated());
            if(null != opBluePrint.getSummary())
                op.setSummary(opBluePrint.getSummary());
            if(null != opBluePrint.getNotes())
                op.setNotes(opBluePrint.getNotes());
            if(null != opBluePrint.getNickname())
                op.setNickname(opBluePrint.getNickname());
            if(null != opBluePrint.getDefaultValue())
                op.setDefaultValue(opBluePrint.getDefaultValue());
            // enumValues is copied into a new list for each operation.
            if(null != opBluePrint.getEnumValues())
                op.setEnumValues(new ArrayList<String>(opBluePrint.getEnumValues()));
            if(null != opBluePrint.getMinimum())
                op.setMinimum(opBluePrint.getMinimum());
            if(null != opBluePrint.getMaximum())
                op.setMaximum(opBluePrint.getMaximum());
            if(null != opBluePrint.getUniqueItems())
                op.setUniqueItems(opBluePrint.getUniqueItems());
            if(null != opBluePrint.getItems())
                op.setItems(opBluePrint.getItems());
            if(null != opBluePrint.getType())
                op.setType(opBluePrint.getType());
            if(null != opBluePrint.getRef())
                op.setRef(opBluePrint.getRef());
            if(null != opBluePrint.getFormat())
                op.setFormat(opBluePrint.getFormat());

            // Extra fields are deep-copied per operation, so editing one copy's JSON does not
            // change the blueprint or the other copies.
            ObjectNode extraFields = opBluePrint.getExtraFields();
            Iterator<String> it = extraFields.fieldNames();
            while(it.hasNext()){
                String field = it.next();
                op.addExtraField(field, extraFields.get(field).deepCopy());
            }
            operations.add(op);
        }
        return operations;
    }
}
