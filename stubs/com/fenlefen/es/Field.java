/*
 * Stand-in for the maker's entity store (com.fenlefen.es), which no registry serves.
 * A named field of an entity with its values in order.
 */
package com.fenlefen.es;

import java.util.ArrayList;
import java.util.List;

public class Field {
    final String name;
    final List<Value> values = new ArrayList<Value>();

    Field(String name) {
        this.name = name;
    }

    public void addValue(Value v) {
        values.add(v);
    }
}
