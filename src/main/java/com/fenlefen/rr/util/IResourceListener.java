package com.fenlefen.rr.util;

import com.fenlefen.rr.ResourceResult;

// A simple callback interface to hook resource creation.
public interface IResourceListener {
    /**
     * Called with the result when a resource is created.
     */
    void resourceCreated(ResourceResult v);
}
