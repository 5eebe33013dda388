/*
 * Stand-in for the maker's entity store (com.fenlefen.es), which no registry serves.
 * An entity: its type, its key and its parent's once stored, and its named fields.
 */
package com.fenlefen.es;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Entity {
    final EntityType type;
    ESPK pk;
    ESPK parentPK;
    final Map<String, Field> fields = new LinkedHashMap<String, Field>();

    public Entity(EntityType type) {
        this.type = type;
    }

    Entity copy() {
        Entity e = new Entity(type);
        e.pk = pk;
        e.parentPK = parentPK;
        for (Field f : fields.values())
            e.setField(f.name).values.addAll(f.values);
        return e;
    }

    public EntityType getType() {
        return type;
    }

    public ESPK getPK() {
        return pk;
    }

    public ESPK getParentPK() {
        return parentPK;
    }

    public boolean containsKey(String name) {
        return fields.containsKey(name);
    }

    public Field getField(String name) {
        return fields.get(name);
    }

    private Object first(String name) {
        Field f = fields.get(name);
        return f == null || f.values.isEmpty() ? null : f.values.get(0).data;
    }

    public String getStringValue(String name) {
        Object v = first(name);
        return v == null ? null : v.toString();
    }

    public List<String> getStringValues(String name) {
        List<String> l = new ArrayList<String>();
        Field f = fields.get(name);
        if (f != null)
            for (Value v : f.values)
                l.add(String.valueOf(v.data));
        return l;
    }

    public byte[] getBinaryValue(String name) {
        return (byte[]) first(name);
    }

    public boolean getBooleanValue(String name) {
        Object v = first(name);
        return v != null && Boolean.parseBoolean(v.toString());
    }

    public long getLongValue(String name) {
        Object v = first(name);
        return v == null ? 0 : Long.parseLong(v.toString());
    }

    public ESPK getReferenceValue(String name) {
        return (ESPK) first(name);
    }

    Field setField(String name) {
        Field f = new Field(name);
        fields.put(name, f);
        return f;
    }

    void setValue(String name, Object value) {
        if (value == null)
            fields.remove(name);
        else
            setField(name).addValue(new Value(value));
    }

    public void setStringField(String name, String value) {
        setValue(name, value);
    }

    public void setBinaryValue(String name, byte[] value) {
        setValue(name, value);
    }

    public void setBooleanField(String name, boolean value) {
        setValue(name, value);
    }

    /** Sets each { name, value } row; a null value leaves the field out. */
    public void setFields(Object[][] rows) {
        for (Object[] row : rows)
            setValue((String) row[0], row[1]);
    }
}
