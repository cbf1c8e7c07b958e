/*
 * Exercises Gem end to end against real H2 database files built in a per-test temporary folder.
 * Each test writes a data set with dataset or datasetWithExpiry, registers it under a name, then
 * checks reads, JSON output, column types, DBINFO values, lookup-key changes and the errors for
 * bad input. SCHEMAS is the shared fixture; tests pass all of it or pick single commands by index,
 * so its order matters. Column names are asserted in upper case because H2 folds unquoted
 * identifiers to upper case.
 */
package com.pb.gem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.pb.gem.exceptions.GemExpiredDataSetException;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GemTest {

    /**
     * Key with two ADDR rows and one RISK row; in SCHEMAS, entries 0 and 1 are ADDR, 2 and 3 RISK,
     * 4 EMPTY, and 5 and 6 NOKEY.
     */
    private static final String KEY = "P00000000001";

    /**
     * Each an SQL command and its parameters. ADDR has two rows for KEY, RISK one; EMPTY has no rows and NOKEY
     * no pbkey column, so both are left out.
     */
    private static final Object[][] SCHEMAS = {
        {"create schema ADDR; create table ADDR.data(pbkey varchar, city varchar)"},
        {"insert into ADDR.data values(?, ?), (?, ?), (?, ?)", KEY, "Troy", KEY, "Rome", "P00000000002", "Oslo"},
        {"create schema RISK; create table RISK.data(pbkey varchar, AK varchar, score int, big bigint)"},
        {"insert into RISK.data values(?, ?, ?, ?)", KEY, "A1", 7, 12345678901L},
        {"create schema EMPTY; create table EMPTY.data(pbkey varchar)"},
        {"create schema NOKEY; create table NOKEY.data(id varchar)"},
        {"insert into NOKEY.data values(?)", KEY}
    };

    /**
     * JUnit makes a new folder before each test and deletes it after, so file names like a.mv.db
     * can repeat across tests.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * JUnit 4 builds a new GemTest for each test method, so every test starts with a Gem that has
     * no registrations.
     */
    private final Gem gem = new Gem();

    /** Makes an H2 file (.mv.db, or page-store .h2.db) in the temporary folder, as Gem's callers ship them. */
    private String dataset(String file, Object[]... commands) throws Exception {
        String path = new File(folder.getRoot(), file).getPath();
        // H2 adds the file suffix itself, so the URL drops it: a.mv.db becomes jdbc:h2:<folder>/a,
        // and old.h2.db becomes <folder>/old;MV_STORE=FALSE, which makes H2 write the page-store
        // format into old.h2.db.
        String url = "jdbc:h2:" + path.replaceFirst("\\.(mv|h2)\\.db$", "")
                + (file.endsWith(".h2.db") ? ";MV_STORE=FALSE" : "");
        // Closing the only connection closes the embedded database, so the rows are on disk before
        // Gem opens the file.
        try (Connection connection = DriverManager.getConnection(url, "sa", "DB_PASSWORD_PLACEHOLDER")) {
            for (Object[] command : commands) {
                // Element 0 is the SQL; the rest bind to its ? marks in order, using JDBC's
                // 1-based indexes, so command[i] goes to parameter i.
                PreparedStatement statement = connection.prepareStatement((String) command[0]);
                for (int i = 1; i < command.length; i++) {
                    statement.setObject(i, command[i]);
                }
                statement.execute();
            }
        }
        // The path keeps its suffix, which is the form registerDataset expects.
        return path;
    }

    /** Makes a data set of SCHEMAS with a DBINFO row of product Geo that expires at the given time. */
    private String datasetWithExpiry(String file, String expiration) throws Exception {
        // copyOf pads the two extra slots with null, and the next lines fill them; SCHEMAS itself
        // stays unchanged.
        Object[][] commands = Arrays.copyOf(SCHEMAS, SCHEMAS.length + 2);
        // Holds the product and the creation and expiration timestamps that getDBInfo reports and
        // that reads check for expiry.
        commands[SCHEMAS.length] = new Object[] {"create schema DBINFO; create table DBINFO.DBINFO"
                + "(PRODUCT varchar, CREATION_DATE timestamp, EXPIRATION_DATE timestamp)"};
        commands[SCHEMAS.length + 1] = new Object[] {"insert into DBINFO.DBINFO values(?, ?, ?)",
                "Geo", Timestamp.valueOf("2026-01-01 00:00:00"), Timestamp.valueOf(expiration)};
        return dataset(file, commands);
    }

    @Test
    public void registersListsAndUnregistersDatasets() throws Exception {
        gem.registerDataset(dataset("a.mv.db", SCHEMAS), "ds");
        assertEquals(Collections.singletonList("ds"), gem.getDatasetNames());
        assertTrue(gem.isDatasetRegistered("ds"));
        assertEquals("Troy", gem.readData("ds", "ADDR", KEY, null).getColumnData("ADDR", "CITY"));

        // After unregistering, the name is free again and can bind to a different file; b.mv.db
        // holds only ADDR, with a single Kiev row.
        gem.unregisterDataset("ds");
        assertFalse(gem.isDatasetRegistered("ds"));
        Object[] kiev = {"insert into ADDR.data values(?, ?)", KEY, "Kiev"};
        gem.registerDataset(dataset("b.mv.db", SCHEMAS[0], kiev), "ds");
        assertEquals("Kiev", gem.readData("ds", "ADDR", KEY, null).getColumnData("ADDR", "CITY"));
    }

    @Test
    public void readsKeyFromEverySchemaWithData() throws Exception {
        gem.registerDataset(dataset("a.mv.db", SCHEMAS), "ds");

        // The two-argument read skips EMPTY and NOKEY and, as the size check shows, keeps one row
        // per schema even though ADDR has two for KEY.
        GemModel model = gem.readData("ds", KEY);
        assertEquals("ds", model.getDatasetName());
        assertEquals(Arrays.asList("ADDR", "RISK"), model.getSchemaNames().stream().sorted().toList());
        assertEquals(1, model.getDataFromSchema("ADDR").size());
        // Values keep their SQL types: bigint comes back as a Long and int as an Integer, so the
        // boxed expected values match.
        assertEquals(12345678901L, model.getColumnData("RISK", "BIG"));
        assertEquals(7, model.getColumnData("RISK", "SCORE"));

        // A null limit returns every matching row: two for ADDR and one for RISK.
        model = gem.readData("ds", KEY, null);
        assertEquals(2, model.getDataFromSchema("ADDR").size());
        assertEquals(1, model.getDataFromSchema("RISK").size());
    }

    @Test
    public void readsKeyFromNamedSchema() throws Exception {
        gem.registerDataset(dataset("a.mv.db", SCHEMAS), "ds");

        // The limit of 5 is only an upper bound; just one ADDR row has this key, so one row comes
        // back.
        GemModel model = gem.readData("ds", "ADDR", "P00000000002", 5);
        assertEquals(Collections.singletonList("ADDR"), model.getSchemaNames());
        assertEquals("Oslo", model.getColumnData("ADDR", "CITY"));
        assertEquals(1, model.getDataFromSchema("ADDR").size());
    }

    @Test
    public void readsAsJson() throws Exception {
        gem.registerDataset(dataset("a.mv.db", SCHEMAS), "ds");

        // The exact string fixes the field order: datasetName before data, and within a row the
        // table's column order, PBKEY then CITY.
        assertEquals("{\"datasetName\":\"ds\",\"data\":{\"ADDR\":[{\"PBKEY\":\"P00000000002\",\"CITY\":\"Oslo\"}]}}",
                gem.readDataAsJson("ds", "ADDR", "P00000000002", null));
        // unMarshall must rebuild a model from readDataAsJson output with its name and values
        // intact.
        GemModel model = GemModel.unMarshall(gem.readDataAsJson("ds", KEY, null));
        assertEquals("ds", model.getDatasetName());
        assertEquals("A1", model.getColumnData("RISK", "AK"));
        assertFalse(model.isEmpty());
        // A key with no rows still yields JSON that unmarshalls into an empty model.
        assertTrue(GemModel.unMarshall(gem.readDataAsJson("ds", "P99999999999", null)).isEmpty());
    }

    @Test
    public void givesColumnTypesOfEachSchema() throws Exception {
        gem.registerDataset(dataset("a.mv.db", SCHEMAS), "ds");

        GemMetaData metaData = gem.getMetaData("ds");
        Map<String, String> risk = new HashMap<>();
        risk.put("PBKEY", "java.lang.String");
        risk.put("AK", "java.lang.String");
        risk.put("SCORE", "java.lang.Integer");
        risk.put("BIG", "java.lang.Long");
        // Types are Java class names keyed by upper-case column name, with int mapped to Integer
        // and bigint to Long.
        assertEquals(risk, metaData.getDataTypes("RISK"));
        assertEquals(2, metaData.getDataTypes("ADDR").size());
        // EMPTY has no rows, so no types are recorded for it and the lookup returns null.
        assertNull(metaData.getDataTypes("EMPTY"));
    }

    @Test
    public void givesDbInfoAndRefusesExpiredData() throws Exception {
        // The expiry lies far in the future, so this data set reads normally.
        gem.registerDataset(datasetWithExpiry("a.mv.db", "2099-12-31 00:00:00"), "ds");
        GemDBInfo info = gem.getDBInfo("ds");
        assertEquals("Geo", info.getProduct());
        // Compared as milliseconds through getTime rather than with equals, so the returned object
        // need not be a Timestamp.
        assertEquals(Timestamp.valueOf("2026-01-01 00:00:00").getTime(), info.getCreationDate().getTime());
        assertEquals(Timestamp.valueOf("2099-12-31 00:00:00").getTime(), info.getExpirationDate().getTime());

        gem.registerDataset(dataset("b.mv.db", SCHEMAS), "plain");
        // Without a DBINFO table, the expiration defaults to about 3650 days from now. Dividing
        // the gap by 86,400,000 ms per day and rounding absorbs the milliseconds between
        // registration and this line.
        long days = Math.round((gem.getDBInfo("plain").getExpirationDate().getTime() - System.currentTimeMillis())
                / 86_400_000.0);
        assertEquals(3650, days);

        // Registering an already expired data set succeeds; only the reads that follow throw,
        // through both the all-schema and the named-schema overloads.
        gem.registerDataset(datasetWithExpiry("c.mv.db", "2020-01-01 00:00:00"), "old");
        assertThrows(GemExpiredDataSetException.class, () -> gem.readData("old", KEY));
        assertThrows(GemExpiredDataSetException.class, () -> gem.readData("old", "ADDR", KEY, null));
    }

    @Test
    public void readsProxyKeyAsPbkeyAndReturnsItProxied() throws Exception {
        gem.registerDataset(dataset("a.mv.db", SCHEMAS), "ds");

        // X00000000001 differs from KEY only in its first letter; the test expects it to find
        // KEY's RISK row, with PBKEY echoing the key as given rather than the stored one.
        GemModel model = gem.readData("ds", "RISK", "X00000000001", null);
        assertEquals("X00000000001", model.getColumnData("RISK", "PBKEY"));
        assertEquals("A1", model.getColumnData("RISK", "AK"));
    }

    @Test
    public void readsPageStoreDatasetWithOneSchema() throws Exception {
        dataset("old.mv.db", SCHEMAS[2], SCHEMAS[3]); // the new format's file beside it is not the one named
        // Registration must open exactly the named .h2.db file, so only its ADDR schema appears
        // and not RISK from old.mv.db.
        gem.registerDataset(dataset("old.h2.db", SCHEMAS[0], SCHEMAS[1]), "old");

        GemModel model = gem.readData("old", KEY, null);
        assertEquals(Collections.singletonList("ADDR"), model.getSchemaNames());
        assertEquals(2, model.getDataFromSchema("ADDR").size());
    }

    @Test
    public void lookupKeyChangeAppliesToLaterReads() throws Exception {
        gem.registerDataset(dataset("a.mv.db", SCHEMAS), "ds");
        assertEquals(1, gem.readData("ds", "RISK", KEY, null).getDataFromSchema("RISK").size());

        // With AK as the lookup key, the key argument is matched against AK, so A1 finds the row
        // whose PBKEY is KEY.
        gem.setLookupKey("AK");
        assertEquals(KEY, gem.readData("ds", "RISK", "A1", null).getColumnData("RISK", "PBKEY"));

        // After this change, the test expects a read by KEY to find the RISK row again.
        gem.setLookupKey("lookupKey");
        assertEquals("A1", gem.readData("ds", "RISK", KEY, null).getColumnData("RISK", "AK"));
    }

    @Test
    public void refusesBadNamesFilesAndUnregisteredReads() throws Exception {
        String path = dataset("a.mv.db", SCHEMAS);
        // Empty and null names are both refused; RuntimeException also matches GemException and
        // any other unchecked error.
        assertThrows(RuntimeException.class, () -> gem.registerDataset(path, ""));
        assertThrows(RuntimeException.class, () -> gem.registerDataset(path, null));

        gem.registerDataset(path, "ds");
        // A second registration under a taken name fails, even for the same file.
        assertTrue(assertThrows(RuntimeException.class, () -> gem.registerDataset(path, "ds"))
                .getMessage().contains("already registered"));

        // Nothing is ever written to this path, so it names no file on disk.
        String missing = new File(folder.getRoot(), "none.mv.db").getPath();
        assertTrue(assertThrows(RuntimeException.class, () -> gem.registerDataset(missing, "x"))
                .getMessage().contains("does not resolve to a file"));
        // A real file whose name ends in neither .mv.db nor .h2.db.
        String other = folder.newFile("data.txt").getPath();
        assertTrue(assertThrows(RuntimeException.class, () -> gem.registerDataset(other, "x"))
                .getMessage().contains("should end with"));

        // Only EMPTY (no rows) and NOKEY (no pbkey column) exist here, so no schema qualifies and
        // registration fails.
        String noData = dataset("b.mv.db", SCHEMAS[4], SCHEMAS[5], SCHEMAS[6]);
        assertTrue(assertThrows(RuntimeException.class, () -> gem.registerDataset(noData, "x"))
                .getMessage().contains("No schemas found"));
        // The failed registration leaves x unregistered, so the read below reports it as unknown.
        assertFalse(gem.isDatasetRegistered("x"));

        assertTrue(assertThrows(RuntimeException.class, () -> gem.readData("x", KEY))
                .getMessage().contains("not currently registered"));
    }
}
