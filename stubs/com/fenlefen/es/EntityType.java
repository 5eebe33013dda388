/*
 * Stand-in for the maker's entity store (com.fenlefen.es), which no registry serves.
 * A type has a name, an optional supertype, an optional key field and the types of its
 * fields (string unless declared binary, boolean, long or reference).
 */
package com.fenlefen.es;

import java.util.LinkedHashMap;
import java.util.Map;

public class EntityType {
    final String name;
    final EntityType supertype;
    final String keyField;
    final Map<String, String> fieldTypes = new LinkedHashMap<String, String>();

    EntityType(String name, EntityType supertype, String keyField) {
        this.name = name;
        this.supertype = supertype;
        this.keyField = keyField;
    }

    public String getName() {
        return name;
    }

    /** @return true if this type is the named one or derives from it */
    public boolean isA(String typeName) {
        return name.equals(typeName) || (supertype != null && supertype.isA(typeName));
    }

    public String getKeyField() {
        return keyField != null || supertype == null ? keyField : supertype.getKeyField();
    }

    String getFieldType(String field) {
        String t = fieldTypes.get(field);
        return t != null || supertype == null ? t : supertype.getFieldType(field);
    }
}
