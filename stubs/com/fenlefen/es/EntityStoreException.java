/*
 * Stand-in for the maker's entity store (com.fenlefen.es), which no registry serves.
 */
package com.fenlefen.es;

public class EntityStoreException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public EntityStoreException(String msg) {
        super(msg);
    }

    public EntityStoreException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
