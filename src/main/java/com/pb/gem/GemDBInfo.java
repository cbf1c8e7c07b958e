/*
 * Holds the product name, creation date and expiration date read from the DBINFO table in the
 * DBINFO schema of a data set. Gem first checks for the table with dbInfoExists, then runs
 * getSelectSql and builds an instance from the first row with dbInfoFromResultSet. The setters are
 * package-private, so outside code only reads values, and clone gives callers a copy with its own
 * Date objects.
 */
package com.pb.gem;

import java.io.Serializable;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;

/**
*
* A Java representation of the information stored in the DBINFO
* table for a GEM data set.
*/
public final class GemDBInfo implements Serializable {
    /**
     * The table is looked up in a schema of the same name.
     */
    private static final String TABLE_NAME = "DBINFO";
    private static final String SCHEMA_NAME = "DBINFO";
    private static final String PRODUCT_COL = "PRODUCT";
    private static final String CREATION_COL = "CREATION_DATE";
    private static final String EXPIRATION_COL = "EXPIRATION_DATE";
    private String product;
    private Date creationDate;
    private Date expirationDate;

    @Override
    public GemDBInfo clone() {
        return new GemDBInfo(
                product,
                creationDate == null ? null : (Date)creationDate.clone(),
                        expirationDate == null ? null : (Date)expirationDate.clone());
    }
    
    private GemDBInfo(String product, Date creationDate, Date expirationDate){
        this.product = product;
        this.creationDate = creationDate;
        this.expirationDate = expirationDate;
    }

    /**
     * Leaves every field null; Gem uses it when a data set has no DBINFO table and then sets only
     * the expiration date.
     */
    GemDBInfo () {
    }
    
    /**
     * Gets the select sql for DBInfo table.
     * @return the select sql for DBInfo table
     */
    static String getSelectSql() {
        return String.format("SELECT %s, %s, %s FROM %s.%s", 
                PRODUCT_COL, CREATION_COL, EXPIRATION_COL, 
                SCHEMA_NAME, TABLE_NAME);     
    }
    
    static boolean dbInfoExists (DatabaseMetaData metaData) throws SQLException{
        // Any object named DBINFO in schema DBINFO counts, because the type filter is null; only
        // existence is tested, not the columns.
        try (ResultSet resultSet = metaData.getTables(null, SCHEMA_NAME, TABLE_NAME, null)) {
            return resultSet.next();
        }
    }
    
    /**
     * Reads by position, so it relies on the column order from getSelectSql; only the current row
     * is read, and the caller must already have advanced the cursor.
     */
    static GemDBInfo dbInfoFromResultSet(ResultSet rs) throws SQLException{
        GemDBInfo dbInfo = new GemDBInfo();
        dbInfo.setProduct(rs.getString(1));
        dbInfo.setCreationDate(rs.getTimestamp(2));
        dbInfo.setExpirationDate(rs.getTimestamp(3));
        return dbInfo;
    }
    
    /**
     * The data source for the GEM data set
     * @return the data source information for the GEM data set
     */
    public String getProduct() {
        return product;
    }
    
    void setProduct(String product) {
        this.product = product;
    }
    public Date getCreationDate() {
        return creationDate;
    }
    
    void setCreationDate(Date creationDate) {
        this.creationDate = creationDate;
    }
    
    public Date getExpirationDate() {
        return expirationDate;
    }
    
    void setExpirationDate(Date expirationDate) {
        this.expirationDate = expirationDate;
    }
}
