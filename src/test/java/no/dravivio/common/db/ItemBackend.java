/*
 * Stores String values keyed by path in one table, ITEMS, through the abstract storage backend's
 * hooks. The hooks cover the schema check and creation, insert, delete, lookup of one value, raw
 * SQL queries, a row count, and turning a query row into a path=value string.
 */
package no.dravivio.common.db;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;
import java.util.Properties;

import no.dravivio.common.db.xmldb.rdbms.AbstractStorageBackend;

/**
 * The application's backend in the tests: String values by path in the table ITEMS.
 */
public class ItemBackend extends AbstractStorageBackend<String> {

   protected void configure(Properties cfg) {
   }

   public void postConfigure(Properties cfg) {
   }

   public boolean assertSchema() throws SQLException {
      // Asks the JDBC metadata for a table named exactly ITEMS; unquoted SQL names are stored
      // upper case, so the table created below matches.
      try (ResultSet rs = getConnection().getMetaData().getTables(null, null, "ITEMS", null)) {
         return rs.next();
      }
   }

   protected String[] getCreateStatements() {
      return new String[] { "CREATE TABLE ITEMS (PATH VARCHAR(200) PRIMARY KEY, VAL VARCHAR(200))" };
   }

   protected boolean insertSql(String path, Object value, boolean overwrite) throws SQLException {
      if (overwrite) {
         // With overwrite the old row is deleted first, so inserting an existing path succeeds.
         // Without it, the primary key makes a duplicate insert throw.
         deleteSql(path, null);
      }
      try (PreparedStatement ps = getConnection().prepareStatement("INSERT INTO ITEMS (PATH, VAL) VALUES (?, ?)")) {
         ps.setString(1, path);
         // Values are bound as parameters, so quotes inside them are stored exactly as written.
         ps.setString(2, (String) value);
         // True only when exactly one row was added.
         return ps.executeUpdate() == 1;
      }
   }

   protected boolean deleteSql(String path, Object value) throws SQLException {
      try (PreparedStatement ps = getConnection().prepareStatement("DELETE FROM ITEMS WHERE PATH = ?")) {
         ps.setString(1, path);
         return ps.executeUpdate() > 0;
      }
   }

   protected Object getSql(String path) throws SQLException {
      try (PreparedStatement ps = getConnection().prepareStatement("SELECT VAL FROM ITEMS WHERE PATH = ?")) {
         ps.setString(1, path);
         try (ResultSet rs = ps.executeQuery()) {
            // A path with no row gives null.
            return rs.next() ? rs.getString(1) : null;
         }
      }
   }

   protected ResultSet doQuery(String query) throws SQLException {
      return getConnection().createStatement().executeQuery(query);
   }

   public int getResourceCount() throws SQLException {
      try (ResultSet rs = getConnection().createStatement().executeQuery("SELECT COUNT(*) FROM ITEMS")) {
         rs.next();
         return rs.getInt(1);
      }
   }

   public Object createObject(Map<String, Object> columns) {
      // Builds path=value from the column map; a row with path a and val 1 becomes "a=1".
      return getString(columns, "path") + "=" + getString(columns, "val");
   }

   public String[] getSupportedClasses() {
      return new String[] { "java.lang.String" };
   }

   public String getVersionString() {
      return "items/1";
   }
}
