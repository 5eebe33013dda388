/*
 * Stand-in for the maker's entity store (com.fenlefen.es), which no registry serves.
 * An entity's key as the shorthand path from the root, each step [Type]keyField=value.
 */
package com.fenlefen.es.xes;

import com.fenlefen.es.ESPK;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;

import java.util.LinkedList;

public class PortableESPK {
    private final LinkedList<String> steps = new LinkedList<String>();

    public static PortableESPK toPortableKey(EntityStore store, ESPK pk) {
        PortableESPK key = new PortableESPK();
        for (ESPK p = pk; p != null;) {
            Entity e = store.getEntity(p);
            String keyField = e.getType().getKeyField();
            key.steps.addFirst("[" + e.getType().getName() + "]"
                    + (keyField == null ? "" : keyField + "=" + e.getStringValue(keyField)));
            p = e.getParentPK();
        }
        return key;
    }

    public String toShorthandString() {
        return "/" + String.join("/", steps);
    }
}
