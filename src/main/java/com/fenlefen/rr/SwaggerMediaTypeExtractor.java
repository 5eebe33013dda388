/*
 * Gathers every media type a Swagger 2.0 model names: the top-level consumes and produces, then
 * those of each operation on each path. Null lists are skipped, and because results go into a
 * HashSet, duplicates collapse and the returned order is unspecified.
 */
package com.fenlefen.rr;

import io.swagger.models.Operation;
import io.swagger.models.Path;
import io.swagger.models.Swagger;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

public class SwaggerMediaTypeExtractor {
    private final Swagger swagger;

    public SwaggerMediaTypeExtractor(Swagger swagger) {
        this.swagger = swagger;
    }

    public Set<String> getMediaTypes() {
        Set<String> mediaTypes = new HashSet<>();
        Optional.ofNullable(swagger.getConsumes()).ifPresent(mediaTypes::addAll);
        Optional.ofNullable(swagger.getProduces()).ifPresent(mediaTypes::addAll);

        // getPaths() is used without a null check, so a model with no paths must carry an empty
        // map.
        Map<String, Path> pathItems = swagger.getPaths();
        Iterator<Map.Entry<String, Path>> it = pathItems.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Path> pair = it.next();
            Path item = pair.getValue();
            List<Operation> pathOperations = item.getOperations();
            pathOperations.forEach(op -> {
                Optional.ofNullable(op.getProduces()).ifPresent(mediaTypes::addAll);
                Optional.ofNullable(op.getConsumes()).ifPresent(mediaTypes::addAll);
            });
        }
        return mediaTypes;
    }

    public Swagger getSwagger() {
        return swagger;
    }
}
