/*
 * Reads and writes a model's values through field names instead of typed accessors.
 */
package com.kwai.network.a;

/**
 * A model whose fields are read and written by name.
 */
public interface PathModel {
    boolean canSetPath();

    Object getPath(String name);

    void setPath(String name, Object value);
}
