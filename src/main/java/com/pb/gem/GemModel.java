/*
 * Carries the result of a lookup: the dataset name and a map from schema name to the rows found
 * there, each row a column-to-value map. Gem fills it through the package-level setters, and the
 * read methods assume setData has been called. marshall and unMarshall convert it to and from JSON
 * with one shared Gson instance.
 */
package com.pb.gem;

import com.google.gson.Gson;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * This is the data model returned by a call to the Gem service.  It has a data
 * set name and a set of data.  The data set name is the name of the data set that
 * the model's data came from.  The data contains one or more schemas, each of 
 * which contains a list of rows of records.  Each row contains the data from one
 * result from the 'data' table in the GEM data set.
 *
 */
public final class GemModel implements Serializable {

    private String datasetName;
    /**
     * Gem fills this with a LinkedHashMap, so schema order in getSchemaNames and in JSON follows
     * the order in which Gem queried the schemas.
     */
    private Map<String, List<Map<String, Object>>> data;

    /**
     * Gson instances can be shared across threads, so one static instance serves every conversion.
     */
    private static final Gson gson = new Gson();

    /**
     * Sets the name of the data set the GemModel came from (package level).
     * 
     * @param datasetName the data set name
     */
    void setDatasetName(String datasetName) {
        this.datasetName = datasetName;
    }

    /**
     * Sets the data which is a map from schema to list.  The list is the list of rows.  
     * The rows are converted into Java maps of column name to value for that row.
     * 
     * @param data the data Map of schema to list of rows.
     */
    void setData(Map<String, List<Map<String, Object>>> data) {
        this.data = data;
    }

    /**
     * Return the data set name for the model
     * 
     * @return the name of the data set
     */
    public String getDatasetName() {
        return datasetName;
    }

    /**
     * Return the data map for this model for each schema
     * 
     * @return the data Map of schema names and data (list of rows) for that directory in a data set
     */
    public Map<String, List<Map<String, Object>>> getData() {
        return data;
    }

    /**
     * Return the data for a specific schema within the GemModel
     * 
     * @param schema the specific schema from which to return data
     * @return the list of rows (the data) for the schema
     */
    public List<Map<String, Object>> getDataFromSchema(String schema) {
        return data.get(schema);
    }
    
    /**
     * Returns the names of the schemas for which there is data
     * @return A list of the names of the schemas for which there is data in the data set
     */
    public List<String> getSchemaNames(){
        return new ArrayList<>(data.keySet());
    }
    
    /**
     * Helper method to retrieve a single data item from the model
     * 
     * @param schema the specific schema within the GEM data set's data
     * @param columnName the name of the column to return data for
     * @return value of data for the named column in that schema
     */
    public Object getColumnData(String schema, String columnName) {
        // This method assumes that the schema only has 1 row of data
        List<Map<String, Object>> schemaData = getDataFromSchema(schema);
        if (schemaData == null || schemaData.isEmpty()) {
            return null;
        }
        // Returns null both when the schema has no rows and when the column is absent from the
        // first row; any later rows are ignored.
        return schemaData.get(0).get(columnName);
    }

    /**
     * Return whether this model has any data
     * 
     * @return false if there is data in this GemModel; otherwise true if empty
     */
    public boolean isEmpty() {
        // True also when there are no schemas at all; a schema present in the map with an empty
        // list counts as empty.
        for (String schema : getSchemaNames()) {
            if (!getDataFromSchema(schema).isEmpty()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Convert string to GemModel object
     * 
     * @param json json string representing a GemModel.
     * @return the GemModel object created from the json string.
     */
    public static GemModel unMarshall(String json) {
        // Row values come back as Gson's generic types, so numbers that were Long or Integer read
        // back as Double and dates read back as strings.
        return gson.fromJson(json, GemModel.class);
    }

    /**
     * Convert a GemModel object to a json string
     * @param model a GemModel to convert to a json string
     * @return json the string which represents the GemModel
     */
    public static String marshall(GemModel model) {
        // Uses the same field layout as readDataAsJson, so its output can be read back with
        // unMarshall.
        return gson.toJson(model, GemModel.class);
    }
}
