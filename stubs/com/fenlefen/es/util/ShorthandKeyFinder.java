/*
 * Stand-in for the maker's entity store (com.fenlefen.es), which no registry serves.
 * Finds entities by shorthand key: steps separated by '/', a leading '/' starting at the root.
 * A step is [Type] (children of that type, subtypes included), [Type]field=value (those whose
 * field has that value) or [Type]** (that type at one or more nested levels).
 */
package com.fenlefen.es.util;

import com.fenlefen.es.ESPK;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;

import java.util.ArrayList;
import java.util.List;

public class ShorthandKeyFinder {
    private final EntityStore store;

    public ShorthandKeyFinder(EntityStore store) {
        this.store = store;
    }

    public Entity getEntity(String key) {
        return getEntity(null, key);
    }

    /** @return the first entity that the key finds below the parent, or null */
    public Entity getEntity(ESPK parentPK, String key) {
        List<Entity> l = getEntities(parentPK, key);
        return l.isEmpty() ? null : l.get(0);
    }

    public List<Entity> getEntities(String key) {
        return getEntities(null, key);
    }

    public List<Entity> getEntities(ESPK parentPK, String key) {
        List<Entity> current = new ArrayList<Entity>();
        current.add(null); // the parent, or the root
        for (String step : (key.startsWith("/") ? key.substring(1) : key).split("/(?=\\[)")) {
            int close = step.indexOf(']');
            String type = step.substring(1, close);
            String rest = step.substring(close + 1);
            if (rest.equals("**")) {
                List<Entity> levels = new ArrayList<Entity>();
                for (List<Entity> level = children(current, parentPK, type, ""); !level.isEmpty();
                        level = children(level, parentPK, type, ""))
                    levels.addAll(level);
                current = levels;
            } else {
                current = children(current, parentPK, type, rest);
            }
        }
        return current;
    }

    private List<Entity> children(List<Entity> parents, ESPK parentPK, String type, String condition) {
        int eq = condition.indexOf('=');
        List<Entity> l = new ArrayList<Entity>();
        for (Entity parent : parents) {
            for (ESPK pk : store.listChildren(parent == null ? parentPK : parent.getPK(), null)) {
                Entity e = store.getEntity(pk);
                if (e.getType().isA(type) && (eq < 0
                        || condition.substring(eq + 1).equals(e.getStringValue(condition.substring(0, eq)))))
                    l.add(e);
            }
        }
        return l;
    }
}
