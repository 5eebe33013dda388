/*
 * Stand-in for the maker's entity store (com.fenlefen.es), which no registry serves.
 * The key of an entity in its store.
 */
package com.fenlefen.es;

public final class ESPK {
    final long id;

    ESPK(long id) {
        this.id = id;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ESPK && ((ESPK) o).id == id;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(id);
    }

    @Override
    public String toString() {
        return Long.toString(id);
    }
}
