/*
 * Registers H2 database files under caller-chosen names and answers key lookups against them as
 * nested maps or JSON. registerDataset must run first: it builds a read-only data source and keeps
 * only schemas holding a non-empty 'data' table with a pbkey column. It also records each schema's
 * column types and the DBINFO product and expiry, storing all of it in maps keyed by dataset name.
 * readData then checks expiry and queries each kept schema through a cached connection and cached
 * prepared statements, turning every row into a column-to-value map. The registries are plain
 * HashMaps and lookupKey is shared by every query, so an instance has no synchronization of its
 * own.
 */
package com.pb.gem;

import com.google.gson.Gson;
import com.pb.gem.exceptions.GemException;
import com.pb.gem.exceptions.GemExpiredDataSetException;
import com.pb.gem.exceptions.GemInputException;

import java.io.File;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.h2.jdbcx.JdbcDataSource;

/**
 * Gem reads data from a data set.  A data set is an H2 DB file that
 * generally contains one or more Directories that each contain a Table named "data". Each of these specific data
 * tables contains 'rows/records' of data, and a column named (by default) "pbkey" 
 * which is the key for that row's data. A data set may also contain a table named 
 * 'DBINFO' that contains the product (i.e. data source) and expiration date 
 * (last valid date for lookup) for the data set. <P>
 * 
 * Gem can read data from multiple data sets, but can only read data from a specific data set after the data
 * set has been "registered".
 */
public final class Gem {
    
    /**
     * Password given to every data source built by getDataSource, together with the fixed user
     * 'sa'.
     */
    private static final char DB_KEY[] = "DB_PASSWORD_PLACEHOLDER".toCharArray();
    private static final char [] DB_SALT = "DB_SALT_PLACEHOLDER".toCharArray();
    private static final String TABLE_NAME = "data";
    private static final String PBKEY_COLUMN_NAME = "pbkey";
    /**
     * First character that marks a pbkey as proxied; isProxy also requires exactly PBKEY_LENGTH
     * characters, and the lookup swaps it for PBKEY_START before querying.
     */
    private final static char PROXY_KEY = 'X';
    private final static char PBKEY_START = 'P';
    private static final int PBKEY_LENGTH=12;
    
    /**
     * File endings that select the H2 storage format; getDataSource strips them to form the JDBC
     * URL, because H2 URLs name the database without its extension.
     */
    private static final String DB_EXT_OLD = ".h2.db";
    private static final String DB_EXT = ".mv.db";

    private final String user = "sa";
    /**
     * All six registries are keyed by dataset name, and datasetRegistry alone decides whether a
     * name counts as registered; the others are filled and cleared alongside it.
     */
    private final Map<String, JdbcDataSource> datasetRegistry;
    private final Map<String, List<String>> schemaRegistry;
    private final Map<String, Connection> connectionRegistry;
    /**
     * Keyed by dataset/schema/lookupKey/limit rather than by dataset name alone, so
     * unregisterDataset does not clear it; getDataFromSchema replaces entries whose connection no
     * longer matches the cached one.
     */
    private final Map<String, PreparedStatement> statementRegistry;
    private final Map<String, GemMetaData> metaDataRegistry;
    private final Map<String, GemDBInfo> dbInfoRegistry;
    
    /**
     * Column compared in every lookup query; it is formatted into the SQL text and is part of the
     * statement cache key, so changing it makes later lookups prepare new statements.
     */
    private String lookupKey = PBKEY_COLUMN_NAME;
    
    enum DataTypeFromExt {
        MV_STORE, PAGE_STORE, UNKNOWN;
        /**
         * Only the old page-store ending is compared ignoring case, while the MVStore ending must
         * match exactly; null, empty or any other path yields UNKNOWN, never null.
         */
        public static DataTypeFromExt fromValue(String path){
            DataTypeFromExt typeFromExt = DataTypeFromExt.UNKNOWN;
            if(path != null && path.length()>0){
                if(path.toLowerCase().endsWith(Gem.DB_EXT_OLD)){
                    typeFromExt = DataTypeFromExt.PAGE_STORE;
                }else if(path.endsWith(Gem.DB_EXT)){
                    typeFromExt = DataTypeFromExt.MV_STORE;
                }
            }
            return typeFromExt;
        }
        
    };
    
    /**
     * Constructor (initializes data structures)
     */
    public Gem(){
        datasetRegistry = new HashMap<>();
        schemaRegistry = new HashMap<>();
        connectionRegistry = new HashMap<>();
        statementRegistry = new HashMap<>();
        metaDataRegistry = new HashMap<>();
        dbInfoRegistry = new HashMap<>();
    }
    
    public String getLookupKey() {
        return lookupKey;
    }
    
    /**
     * Set the lookupKey column (default is plain pbkey)
     * <p>
     * Note: This functionality is included for flexibility.  Using this method
     * changes the Gem object globally and is not thread safe.
     * It should be used with care to prevent contention. 
     * 
     * @param lookupKey Name of pbkey column on which lookups will be done.  When lookupKey equals 'lookupKey' then
     *                  default to the global pbkey column name
     */
    public void setLookupKey(String lookupKey) {
        // The comparison ignores case, so 'LOOKUPKEY' also restores the default pbkey column.
        if ("lookupKey".equalsIgnoreCase(lookupKey))
            this.lookupKey = PBKEY_COLUMN_NAME;
        else
            this.lookupKey = lookupKey;
    }

    /**
     * Validates the name and the file, then fills the registries in order. The data source is
     * stored before schema discovery because setupSchemasOfDataset looks the dataset up by name
     * and refuses unregistered ones. A name already in use is rejected rather than replaced, and
     * an existing file without a recognised ending fails before any connection is made.
     */
    public void registerDataset(String filepath, String datasetName) {
        checkDatasetNameAsLegalInput(datasetName);
        if(isDatasetRegistered(datasetName)){
            throw new RuntimeException("The specified parameter 'datasetName' is already registered to a dataset, call unregisterDataset first");
        }
        
        //first check to make sure the filepath is valid
        File dataSetFile = new File(filepath);
        if (dataSetFile.exists() && dataSetFile.isFile() ){
            
            DataTypeFromExt currentType = DataTypeFromExt.fromValue(filepath);
            if(currentType == null || DataTypeFromExt.UNKNOWN.equals(currentType)){
                throw new RuntimeException("The parameter 'filepath' should end with " + DB_EXT_OLD 
                        + " or " + DB_EXT );
            }
                
            JdbcDataSource dataSource = getDataSource(filepath);
            datasetRegistry.put(datasetName, dataSource);

            // Removing the data source when no schema qualifies leaves the name unregistered, so
            // the caller can retry with another file.
            List<String> schemas = setupSchemasOfDataset(datasetName);
            if(schemas==null || schemas.size()==0){
                datasetRegistry.remove(datasetName);
                throw new RuntimeException("No schemas found in the dataset with a table of data");
            }
            schemaRegistry.put(datasetName, schemas);

            // Column types and DBINFO are read once here and served from the registries
            // afterwards; lookups never re-read them from the file.
            GemMetaData metaData = setupMetaData(datasetName, schemas);

            metaDataRegistry.put(datasetName, metaData);

            GemDBInfo dbInfo =setupDBInfo(datasetName);
            dbInfoRegistry.put(datasetName, dbInfo);
        } else {
            throw new RuntimeException(String.format("The specified filepath %s does not resolve to a file", filepath));
           
        }
        
    }
    
    /**
     * Does nothing for a name that is not registered; a failure while closing the cached
     * connection is ignored, and afterwards the name is free for registerDataset again.
     */
    public void unregisterDataset(String datasetName) {
       checkDatasetNameAsLegalInput(datasetName);
       if (isDatasetRegistered(datasetName)) {
            datasetRegistry.remove(datasetName);
            schemaRegistry.remove(datasetName);
            metaDataRegistry.remove(datasetName);
            dbInfoRegistry.remove(datasetName);
            // drop the cached connection so a later registration under this name opens the new file
            Connection connection = connectionRegistry.remove(datasetName);
            if (connection != null) {
                try {
                    connection.close();
                } catch (SQLException ex) {}
            }
       }
    }
    
    public boolean isDatasetRegistered(String datasetName){
        return getDatasetNames().contains(datasetName);
    }
    
    public List<String> getDatasetNames() {
        
        // Returns a fresh list in HashMap order, so callers may change it without touching the
        // registry but must not rely on its order.
        return new ArrayList<>(datasetRegistry.keySet());
    }

    public GemMetaData getMetaData(String datasetName){
        checkDatasetNameAsLegalInput(datasetName);
         if(!isDatasetRegistered(datasetName)){
            throw new RuntimeException("The specified dataset "+ datasetName +" is not currently registered");
        }
        return metaDataRegistry.get(datasetName);
    }

    public GemDBInfo getDBInfo(String datasetName){
        checkDatasetNameAsLegalInput(datasetName);
        if(!isDatasetRegistered(datasetName)){
            throw new RuntimeException("The specified dateset"+ datasetName +" is not currently registered");
        }
        GemDBInfo dbInfo = dbInfoRegistry.get(datasetName);
        // Hands out a copy with cloned dates, so a caller changing the returned dates cannot alter
        // the expiry check that readData performs.
        return dbInfo.clone();
    }
    
    /**
     * Serializes the whole model, including datasetName, with a new Gson; the top-level data keys
     * are the schema names in the model's map order.
     */
    public String readDataAsJson(String datasetName, String pbkey, Integer limit) throws GemInputException{
        
        GemModel model = readData(datasetName, pbkey, limit);
        
        Gson gson = new Gson();
        
        return gson.toJson(model, model.getClass());
    }

    /**
     * Defaults the limit to 1, so at most one row per schema comes back.
     */
    public GemModel readData(String datasetName, String pbkey) throws GemInputException{
        return readData(datasetName,pbkey, 1);
    }
    
    /**
     * Expiry is checked before every read through getDBInfo, which also throws for an unregistered
     * name. With exactly one schema the work goes to the schema-specific overload. Otherwise each
     * schema is queried in the order stored at registration, and a schema with no matching rows
     * keeps an empty list, so every schema name appears in the result.
     */
    public GemModel readData(String datasetName, String pbkey, Integer limit) throws GemInputException{
    	checkDatasetNameAsLegalInput(datasetName);
        GemDBInfo dbInfo =getDBInfo(datasetName);
        if (isDataExpired(dbInfo)) {
            throw new GemExpiredDataSetException("Registered Data Set " + datasetName + " of product " + dbInfo.getProduct() + " is expired.");
        }
        if(!isDatasetRegistered(datasetName)){
            throw new RuntimeException("The specified parameter 'datasetName' is not currently registered");
        }
        
        List<String> schemas = schemaRegistry.get(datasetName);
        if(schemas.size()==1){
            return readData(datasetName, schemas.get(0), pbkey, limit);
        }else{
            GemModel model = new GemModel();
       
            model.setDatasetName(datasetName);
        
            Map<String, List<Map<String, Object>>> data = new LinkedHashMap<>();
        
            for (String schema : schemas) {
                List<Map<String, Object>> schemaData = getDataFromSchema(datasetName, schema, pbkey, limit);
                data.put(schema, schemaData);
            }

            model.setData(data);
        
            return  model;
       
        }
        
    }

    public String readDataAsJson(String datasetName, String schema, String pbkey, Integer limit) throws GemInputException{
        
        GemModel model = readData(datasetName, schema, pbkey, limit);
        
        Gson gson = new Gson();
        
        return gson.toJson(model, model.getClass());
    }

    /**
     * The schema argument is not checked against the schemas found at registration; it is
     * formatted straight into the query, so a schema without a data table surfaces as a
     * RuntimeException wrapping the SQLException.
     */
    public GemModel readData(String datasetName, String schema, String pbkey, Integer limit) throws GemInputException{
    	checkDatasetNameAsLegalInput(datasetName);
        GemDBInfo dbInfo =getDBInfo(datasetName);
        if (isDataExpired(dbInfo)) {
            throw new GemExpiredDataSetException("Registered Data Set " + datasetName + " of product " + dbInfo.getProduct() + " is expired.");
        }
        if(!isDatasetRegistered(datasetName)){
            throw new RuntimeException("The specified parameter 'datasetName' is not currently registered");
        }
        
        GemModel model = new GemModel();
   
        model.setDatasetName(datasetName);
    
        Map<String, List<Map<String, Object>>> data = new LinkedHashMap<>();
        
        List<Map<String, Object>> schemaData = getDataFromSchema(datasetName, schema, pbkey,limit);
        data.put(schema, schemaData);
            
        model.setData(data);
    
        return  model;
        
    }


    /**
     *  =================================================================================================
     *  Private Helper methods
     *  =================================================================================================
     */

    
    /**
     * Find all schemas of a data set that have a 'data' table.
     * 
     * @param datasetName   Name of dataset
     * @return  List of all the schemas that have a data table
     */
    private List<String> setupSchemasOfDataset(String datasetName){

        if (!isDatasetRegistered(datasetName))
            throw new RuntimeException("The given datasetName is not registered with a dataset");
        
        List <String> schemasWithDataTable =  new ArrayList <>();
        ResultSet resultSet = null;
        // Uses a connection of its own, closed on exit, separate from the cached lookup connection
        // in connectionRegistry.
        try (Connection connection = datasetRegistry.get(datasetName).getConnection();
                Statement statement = connection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);){
           
            resultSet = connection.getMetaData().getSchemas();
            // The set drops repeated schema names; its iteration order decides the order of the
            // returned list and thus the order of schemas in multi-schema results.
            Set <String> schemas = new HashSet<>();
           
            while (resultSet.next()) {
                String schemaName = resultSet.getString("SCHEMA_NAME");
                // INFORMATION_SCHEMA is H2's system catalog and holds no lookup data.
                if(!schemaName.equalsIgnoreCase("INFORMATION_SCHEMA"))
                    schemas.add(schemaName);
            }
            
            for(String schema:schemas){
                Set <String> tables = new HashSet<>();
                resultSet = connection.getMetaData().getTables(null,schema,null, new String[]{"TABLE"});
                while (resultSet.next()) {
                    String table = resultSet.getString(3);
                    // Matches 'data' ignoring case, so a table stored as DATA qualifies too.
                    if(table.equalsIgnoreCase(TABLE_NAME))
                        tables.add(table);
                }
                for(String table:tables){
                    resultSet = connection.getMetaData().getColumns(null, schema, table, null);
                    while (resultSet.next()) {
                        String column = resultSet.getString("COLUMN_NAME");
                        // A schema qualifies as soon as one column named pbkey in any case is
                        // found; the break ends the column scan. This check always uses the
                        // default column name, not lookupKey.
                        if(column.equalsIgnoreCase(PBKEY_COLUMN_NAME)){
                            schemasWithDataTable.add(schema);
                            break;
                        }
                    }
                }
            }
            //note: here we remove any schemas whose data table has no rows
            for( Iterator<String> schemaIt = schemasWithDataTable.iterator(); schemaIt.hasNext(); ){
                String schema = schemaIt.next();
                String sql = "SELECT * FROM " + schema + "." + TABLE_NAME + " limit 1";
                resultSet = statement.executeQuery(sql);
                if(!resultSet.next()){
                    // Removing through the iterator avoids a ConcurrentModificationException while
                    // the list is being walked.
                    schemaIt.remove();
                }
            }
        } catch (SQLException e) {
            // Any metadata or probe failure aborts registration as an unchecked exception.
            throw new RuntimeException(e);
        }finally{
            if(resultSet != null){
                try{
                    resultSet.close();
                }catch(SQLException ex){}
            }
        }
        return schemasWithDataTable;
    }
    
    /**
     * Find all the metadata within a data set for column names and data types
     * 
     * @param datasetName   name of the dataset
     * @param schemas   schemas within the data set
     * @return   GemMetaData object for the dataset
     */
    private GemMetaData setupMetaData(String datasetName, List<String> schemas) {
        // Stores, for each qualifying schema, the column map built by setupSchemaMetaData.
        GemMetaData metaData = new GemMetaData();
        for (String schema:schemas){
            metaData.setDataTypes(schema, setupSchemaMetaData(datasetName,schema));
        }
        return  metaData;
    }
    
    /**
     * Find all metadata within a schema for fields' names and data types
     * 
     * @param datasetName  name of the data set
     * @param schema    required schema in the data set
     * @return Map of field name and data type 
     */
    private Map<String, String> setupSchemaMetaData(String datasetName,String schema){
        
        // Types come from the metadata of a one-row query rather than from the catalog, so values
        // are JDBC class names such as java.lang.String, keyed by column label.
        Map<String, String> schemaMetaData = new  HashMap<>();
        
        try (Connection connection = datasetRegistry.get(datasetName).getConnection();
                Statement statement = connection.createStatement();){
            
            String sql = "SELECT * FROM " + schema + "." + TABLE_NAME + " limit 1";
            ResultSet rs = statement.executeQuery(sql);
            
            ResultSetMetaData rsm = rs.getMetaData();
            int columns = rsm.getColumnCount();
            for (int i = 1; i <= columns; i++) {
                schemaMetaData.put(rsm.getColumnLabel(i),rsm.getColumnClassName(i));
            }
            
        } catch (SQLException e) {
            // Unlike schema discovery, failures here surface as GemException.
            throw new GemException(e);
        }
        
        return schemaMetaData;
    }
    
        /**
     * Setup and configure db information from DBInfo table (if included in the dataset)
     * @param datasetName  name of the data set
     * @return database info for the dataset
     */
    private GemDBInfo setupDBInfo(String datasetName){

        // A DBINFO table with no rows fails registration. A data set without the table gets a null
        // product and creation date, and an expiry 3650 days after the moment of registration.
        GemDBInfo dbInfo;
        
        try (Connection connection = datasetRegistry.get(datasetName).getConnection();
                Statement statement = connection.createStatement();){
            
            DatabaseMetaData metaData = connection.getMetaData();
            if (GemDBInfo.dbInfoExists(metaData)) {
                ResultSet rs = statement.executeQuery(GemDBInfo.getSelectSql());
                if (rs.next()) 
                    dbInfo = GemDBInfo.dbInfoFromResultSet(rs);
                else
                    throw new GemException("Data structure is incorrect for dataset " + datasetName);
            } else {
                dbInfo = new GemDBInfo();
                Calendar c = Calendar.getInstance();
                c.setTime(new Date());
                c.add(Calendar.DATE, 3650); // 10 years
                dbInfo.setExpirationDate(c.getTime());
            }

        } catch (SQLException e) {
            throw new GemException(e);
        }
        
        return dbInfo;
    }
    
    
    
    
    /**
     * Determine if pbkey is proxy-ed based on first character
     * @param input the pbkey value
     * @return true if the first char is a capital letter X
     */
    boolean isProxy(String input){
        // Both conditions must hold: 'X' followed by 11 characters is proxied, while 'X123', or a
        // 12-character key starting with 'P', is not; null returns false.
        if(input!=null && input.length()==PBKEY_LENGTH)
            return (input.charAt(0) == PROXY_KEY);
        else
            return false;       
    }
    
    /**
     * Replace the first char of the given input pbkey with an 'X'.
     * @param input pbkey string to proxy
     * @return the input with its first char replaced by 'X'
     */
    String proxypbkey(String input){
        // Keeps everything after the first character, e.g. 'P00000000001' becomes 'X00000000001';
        // a one-character input becomes just 'X'.
        if(input!=null && input.length()>=1)
            return PROXY_KEY +  input.substring(1);
        else
            throw new RuntimeException("The pbkey should not be null at this point");
              
    }
    
    /**
     * Replace the first char of the given input pbkey with a 'P'
     * @param input proxied pbkey string to unproxy
     * @return the input with its first char replaced by 'P'
     */
    String unProxypbkey(String input){
        // Unlike isProxy there is no length check here; e.g. 'X00000000001' becomes
        // 'P00000000001'.
        if(input!=null && input.length()>=1)
            return PBKEY_START + input.substring(1);
        else
            throw new RuntimeException("The pbkey should not be null at this point");
    }
    
    /**
     *  Read a specific pbkey (or AK) and return the rows associated with that pbkey from a schema
     *  
     * @param datasetName name of the data set
     * @param schema   name of the schema
     * @param pbkey  pbkey used to lookup data
     * @param limit  optional limit to be used to restrict the number of rows 
     * @return List of Maps of String,Object representing the converted data from the rows
     */
    private List<Map<String, Object>> getDataFromSchema(String datasetName, String schema, String pbkey, Integer limit){
        
        // Keeps one connection per dataset across lookups and creates it on first use; the 'select
        // 1' probe below replaces it when the cached one no longer works.
        Connection connection = connectionRegistry.get(datasetName);
        
        try{
            if (connection == null) {
                connection = datasetRegistry.get(datasetName).getConnection();
                connectionRegistry.put(datasetName, connection);
            }
            try (Statement statement = connection.createStatement();
                    ResultSet rs = statement.executeQuery("select 1")) {
                // connection test
            } catch (SQLException e) {
                // connection got stale, try again
                connection = datasetRegistry.get(datasetName).getConnection();
                connectionRegistry.put(datasetName, connection);
            }
            
            // Note: Merge datasetName, schema, lookupKey and limit and use it as Key;
            // a statement of an older connection (stale or unregistered) is closed and prepared anew.
            String statementRegKey = datasetName + "/" + schema + "/" + lookupKey + "/" + (limit==null ? "-" : limit);
            PreparedStatement ps = statementRegistry.get(statementRegKey);
            if (ps == null || ps.getConnection() != connection) {
                String sql = "";
                // A null, zero or negative limit omits the LIMIT clause, so every matching row is
                // returned; 0 and null still get separate cache entries.
                if (limit != null && limit > 0){
                    sql =  String.format("select * from %s.%s where %s=? LIMIT %d",schema,TABLE_NAME,lookupKey,limit);
                }else{
                    sql =  String.format("select * from %s.%s where %s=?",schema,TABLE_NAME,lookupKey);
                }
                if (ps != null) {
                    ps.close();
                }
                ps = connection.prepareStatement(sql);
                statementRegistry.put(statementRegKey, ps);
            }
            boolean isProxy=isProxy(pbkey);
            // Clearing first keeps a reused statement from carrying the previous lookup's value;
            // only parameter 1, the key, is bound.
            ps.clearParameters();
            if(isProxy){
                // A proxied key is searched in its P-form, and isProxy is passed on so the pbkey
                // values in the rows are turned back into X-form, matching what the caller sent.
                ps.setString(1, unProxypbkey(pbkey));
            }else{
                ps.setString(1, pbkey);
            }
            try(ResultSet resultSet = ps.executeQuery()){
                return resultSetToMapConvertor(resultSet, isProxy);
            }
        }catch (SQLException e) {
            // SQL failures, including a failed reconnect, reach the caller unchecked.
            throw new RuntimeException(e);
        } 
    }
    
    /**
     * Convert an H2 database filepath to a read-only connection string
     * 
     * @param filepath  path and name of database including its extension
     * @return  JdbcDataSource 
     */
    JdbcDataSource getDataSource(String filepath){
        
        // For UNKNOWN the URL stays empty; registerDataset rejects such paths before calling this.
        // Both URLs set ACCESS_MODE_DATA=r so H2 opens the file read-only, and the page-store URL
        // also turns off MV_STORE and MVCC. E.g. '/d/x.mv.db' gives
        // 'jdbc:h2:/d/x;ACCESS_MODE_DATA=r'.
        DataTypeFromExt currentType =  DataTypeFromExt.fromValue(filepath);
        
        String connectionString = "";
        if(DataTypeFromExt.PAGE_STORE.equals(currentType)){
            String filePathWithoutExtension = filepath.substring(0, filepath.length() - DB_EXT_OLD.length());
            connectionString = "jdbc:h2:" + filePathWithoutExtension + ";MV_STORE=FALSE;MVCC=FALSE;ACCESS_MODE_DATA=r";
        }else if(DataTypeFromExt.MV_STORE.equals(currentType)){
            String filePathWithoutExtension = filepath.substring(0, filepath.length() - DB_EXT.length());
            connectionString = "jdbc:h2:" + filePathWithoutExtension + ";ACCESS_MODE_DATA=r";
        }

        JdbcDataSource ds = new JdbcDataSource();
        ds.setUrl(connectionString);
        ds.setUser(user);
        ds.setPassword(new String(DB_KEY));
        return ds;
    }
    
    /**
     * Ensure valid and non-null dataset name
     * @param datasetName the name of the data set
     * @throws RuntimeException if the datasetName is null or an empty string
     */
    private void checkDatasetNameAsLegalInput(String datasetName){
         if(datasetName==null || datasetName.isEmpty()){
            throw new RuntimeException("The specified parameter 'datasetName' should not be empty.");
        }
    }
    
        
    /**
     * Convert dataset info to return whether the data is expired.
     *
     * @param dbInfo Dataset info
     * @return True if the data is expired; otherwise False
     */
    private boolean isDataExpired(GemDBInfo dbInfo) {
        // Expired only once the current time is strictly after the stored date, so the expiry
        // instant itself still counts as valid; the comparison includes the time of day.
        Date currentDate = new Date();
        return (currentDate.compareTo(dbInfo.getExpirationDate()) > 0);
    }
    
    /**
     * Convert H2 ResultSet to a Map
     * @param resultSet the result set of the query
     * @param isProxy flag for proxied pbkey or not
     * @return  the set of maps that contains fields and their values
     * @throws SQLException 
     */
    private List<Map<String, Object>> resultSetToMapConvertor(ResultSet resultSet,boolean isProxy) throws SQLException {
        // Rows keep column order through LinkedHashMap and are keyed by column name; no matching
        // rows gives an empty list. When isProxy is set, a pbkey column in any case must hold a
        // String and is re-proxied, otherwise the whole read fails.
        ResultSetMetaData resultSetmd = resultSet.getMetaData();
        int numColumns = resultSetmd.getColumnCount();
        List<Map<String, Object>> rows = new ArrayList<>();

        while (resultSet.next()) {
            Map<String, Object> recordMap = new LinkedHashMap<>();
            for (int i = 1; i < numColumns + 1; i++) {
                String column_name = resultSetmd.getColumnName(i);
                Object convertedObject=convertSqlTypeToObject(resultSet,resultSetmd,i );
                if(isProxy&& column_name.equalsIgnoreCase(PBKEY_COLUMN_NAME)){
                    if(convertedObject instanceof String){
                        recordMap.put(column_name, proxypbkey((String)convertedObject));
                    }else{
                        throw new RuntimeException("Could not find the appropriate type for the ID column");
                    }
                }else{
                    recordMap.put(column_name, convertedObject);
                }
            }
            rows.add(recordMap);
        }
        
        return rows;
    }
    
    /**
     * Convert H2 column objects to corresponding Java objects
     * @param resultSet the result set of the query
     * @param metaData the meta data of this result set
     * @param columnId the index of the column
     * @return Object   the converted Java object valued based on type
     * 
     * @throws SQLException if a database access error occurs
     */
    private Object convertSqlTypeToObject(ResultSet resultSet,ResultSetMetaData metaData,int columnId) throws SQLException {
        // Each branch re-reads the column type. TINYINT and SMALLINT come back as Integer, and
        // unlisted types such as DECIMAL or CHAR fall through to getObject. The primitive getters
        // turn SQL NULL into 0 or false, while getObject and the object getters return null.
        if (metaData.getColumnType(columnId) == java.sql.Types.ARRAY) {
           return resultSet.getArray(columnId);
        } else if (metaData.getColumnType(columnId) == java.sql.Types.BIGINT) {
            return resultSet.getLong(columnId);
        } else if (metaData.getColumnType(columnId) == java.sql.Types.BOOLEAN) {
            return resultSet.getBoolean(columnId);
        } else if (metaData.getColumnType(columnId) == java.sql.Types.BLOB) {
           return resultSet.getBlob(columnId);
        } else if (metaData.getColumnType(columnId) == java.sql.Types.DOUBLE) {
            return resultSet.getDouble(columnId);
        } else if (metaData.getColumnType(columnId) == java.sql.Types.FLOAT) {
           return resultSet.getFloat(columnId);
        } else if (metaData.getColumnType(columnId) == java.sql.Types.INTEGER) {
            return resultSet.getInt(columnId);
        } else if (metaData.getColumnType(columnId) == java.sql.Types.NVARCHAR){
            return resultSet.getNString(columnId);
        } else if (metaData.getColumnType(columnId) == java.sql.Types.VARCHAR) {
            return resultSet.getString(columnId);
        } else if (metaData.getColumnType(columnId) == java.sql.Types.TINYINT) {
            return resultSet.getInt(columnId);
        } else if (metaData.getColumnType(columnId) == java.sql.Types.SMALLINT) {
            return resultSet.getInt(columnId);
        } else if (metaData.getColumnType(columnId) == java.sql.Types.DATE) {
            return resultSet.getDate(columnId);
        } else if (metaData.getColumnType(columnId) == java.sql.Types.TIMESTAMP){
            return resultSet.getTimestamp(columnId);
        } else {
            return resultSet.getObject(columnId);
        } 
    }
}
