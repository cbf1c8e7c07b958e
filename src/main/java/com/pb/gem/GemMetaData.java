/*
 * Holds, per schema name, a map from column name to the Java class name of that column's values.
 * Gem fills it through the package-level setter, and callers read it by schema, getting null for
 * any schema never set.
 */
package com.pb.gem;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * The column names and Java types of the 'data' table of each schema in a
 * GEM data set.
 */
public final class GemMetaData implements Serializable {

    /**
     * Keyed by schema name; the inner map is stored as passed in, not copied.
     */
    private final Map<String, Map<String, String>> dataTypes = new HashMap<>();

    /**
     * Sets the column types of a schema (package level).
     *
     * @param schema the schema of the data set
     * @param columnNameToJavaClassName map of column name to the Java class name of its values
     */
    void setDataTypes(String schema, Map<String, String> columnNameToJavaClassName) {
        // A second call for the same schema replaces the earlier map.
        dataTypes.put(schema, columnNameToJavaClassName);
    }

    /**
     * Return the column types of a schema
     *
     * @param schema the schema of the data set
     * @return map of column name to the Java class name of its values, or null for an unknown schema
     */
    public Map<String, String> getDataTypes(String schema) {
        return dataTypes.get(schema);
    }
}
