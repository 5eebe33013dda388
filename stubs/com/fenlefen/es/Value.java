/*
 * Stand-in for the maker's entity store (com.fenlefen.es), which no registry serves.
 * One value of a field: a String, Long, Boolean, byte[] or ESPK.
 */
package com.fenlefen.es;

public class Value {
    Object data;

    public Value(String data) {
        this.data = data;
    }

    Value(Object data) {
        this.data = data;
    }
}
