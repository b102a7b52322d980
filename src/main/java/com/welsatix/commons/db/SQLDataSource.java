package com.welsatix.commons.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A table in a JDBC database (SQLite). Rows it returns are read-only copies typed by the
 * declared column types. SQL errors are thrown as IllegalStateException.
 */
public class SQLDataSource implements DataSource {

   private final String table;

   /**
    * Opened once in the constructor and shared by every method; close ends it.
    */
   private final Connection connection;

   private String[] fields;

   private Class<?>[] types;

   private Connector connector;

   /**
    * Counts statements, not rows, that changed at least one row since the last flush.
    */
   private int changes;

   private String orderingField;

   private boolean orderAscending = true;

   /**
    * Opens the table, creating it when absent.
    */
   public SQLDataSource(String driver, String url, String table, String[] fields, Class<?>[] types) {
      // createStatement runs before any connection is made, so mismatched or unsupported types
      // fail without connecting.
      this(driver, url, table, createStatement(table, fields, types));
   }

   /**
    * Opens an existing table; throws IllegalStateException when it is absent.
    */
   public SQLDataSource(String driver, String url, String table) {
      this(driver, url, table, null);
   }

   private SQLDataSource(String driver, String url, String table, String create) {
      this.table = table;
      try {
         // Loads the driver class by name so DriverManager can find a driver for the url.
         Class.forName(driver);
         connection = DriverManager.getConnection(url);
      } catch (ClassNotFoundException | SQLException e) {
         throw new IllegalStateException("Could not connect to " + url, e);
      }
      boolean found;
      try {
         if (create != null) {
            try (Statement st = connection.createStatement()) {
               st.executeUpdate(create);
            }
         }
         found = readColumns();
      } catch (SQLException e) {
         // Every failure after connecting closes the connection before throwing, so a failed
         // constructor leaves no open connection.
         throw abandon("Could not open table " + table, e);
      }
      if (!found) {
         throw abandon("No such table: " + table, null);
      }
   }

   private IllegalStateException abandon(String message, Exception cause) {
      try {
         // A close failure is dropped, so the returned exception carries the failure that caused
         // it.
         connection.close();
      } catch (SQLException e) {
         // the original failure is reported
      }
      return new IllegalStateException(message, cause);
   }

   private static String createStatement(String table, String[] fields, Class<?>[] types) {
      if (fields.length != types.length) {
         throw new IllegalArgumentException("fields and types differ in length");
      }
      // IF NOT EXISTS keeps an existing table as it is, even if its columns differ; readColumns
      // then takes the schema from the table, not from the arguments.
      StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(quote(table)).append(" (");
      for (int i = 0; i < fields.length; i++) {
         sql.append(i > 0 ? ", " : "").append(quote(fields[i])).append(' ').append(sqlType(types[i]));
      }
      return sql.append(')').toString();
   }

   private boolean readColumns() throws SQLException {
      List<String> names = new ArrayList<String>();
      List<Class<?>> classes = new ArrayList<Class<?>>();
      try (Statement st = connection.createStatement();
            ResultSet rs = st.executeQuery("PRAGMA table_info(" + quote(table) + ")")) {
         while (rs.next()) {
            names.add(rs.getString("name"));
            classes.add(javaType(rs.getString("type")));
         }
      }
      fields = names.toArray(new String[names.size()]);
      types = classes.toArray(new Class<?>[classes.size()]);
      return !names.isEmpty();
   }

   private static String sqlType(Class<?> type) {
      if (type == Long.class) {
         return "BIGINT";
      } else if (type == Integer.class) {
         return "INT";
      } else if (type == Double.class) {
         return "DOUBLE";
      } else if (type == Float.class) {
         return "FLOAT";
      } else if (type == Boolean.class) {
         return "BOOLEAN";
      } else if (type == String.class) {
         return "TEXT";
      }
      throw new IllegalArgumentException("Unsupported column type: " + type);
   }

   private static Class<?> javaType(String declared) {
      // Declared types are upper-cased and cut at the first parenthesis, so "varchar(20)" becomes
      // VARCHAR and maps to String, and "int(11)" maps to Integer; INTEGER maps to Long. Unknown
      // or missing types fall back to String.
      String type = declared == null ? "" : declared.toUpperCase().replaceAll("\\(.*", "").trim();
      switch (type) {
         case "BIGINT":
         case "INTEGER":
         case "LONG":
            return Long.class;
         case "INT":
         case "SMALLINT":
         case "TINYINT":
         case "MEDIUMINT":
            return Integer.class;
         case "DOUBLE":
         case "REAL":
            return Double.class;
         case "FLOAT":
            return Float.class;
         case "BOOLEAN":
            return Boolean.class;
         default:
            return String.class;
      }
   }

   private static String quote(String identifier) {
      // Wraps the name in double quotes and doubles any inner double quote, so my"col becomes
      // "my""col".
      return '"' + identifier.replace("\"", "\"\"") + '"';
   }

   public String getTable() {
      return table;
   }

   @Override
   public String getName() {
      return table;
   }

   @Override
   public synchronized String[] getFields() {
      return fields.clone();
   }

   @Override
   public synchronized Class<?>[] getTypes() {
      return types.clone();
   }

   @Override
   public synchronized int getFieldIndex(String field) {
      return DataSourceUtils.indexOf(fields, field);
   }

   /**
    * With auto-commit off, changes stay pending until flush.
    */
   public synchronized void setAutoCommit(boolean autoCommit) {
      try {
         connection.setAutoCommit(autoCommit);
      } catch (SQLException e) {
         throw new IllegalStateException("Could not set auto-commit", e);
      }
   }

   @Override
   public synchronized boolean append(Object[] data) {
      // Rejects a null array or a wrong value count before any SQL runs.
      if (data == null || data.length != fields.length) {
         return false;
      }
      StringBuilder sql = new StringBuilder("INSERT INTO ").append(quote(table)).append(" (");
      StringBuilder params = new StringBuilder();
      for (int i = 0; i < fields.length; i++) {
         sql.append(i > 0 ? ", " : "").append(quote(fields[i]));
         params.append(i > 0 ? ", ?" : "?");
      }
      sql.append(") VALUES (").append(params).append(')');
      // Values are bound in field order, matching the column list above.
      return update(sql.toString(), data) > 0;
   }

   @Override
   public synchronized Iterator<Row> getAll() {
      return select(null, null, false).iterator();
   }

   @Override
   public synchronized Iterator<Row> get(String field, Object value) {
      return select(field, value, false).iterator();
   }

   @Override
   public synchronized Row getFirst(String field, Object value) {
      List<Row> rows = select(field, value, true);
      return rows.isEmpty() ? null : rows.get(0);
   }

   @Override
   public synchronized Object lookup(String field, Object value, String resultField) {
      Row row = getFirst(field, value);
      return row == null ? null : row.get(resultField);
   }

   @Override
   public synchronized int set(String field, Object oldValue, Object newValue) {
      // Parameters follow placeholder order: the new value for SET comes first, the old value for
      // WHERE second.
      String sql = "UPDATE " + quote(table) + " SET " + quote(field) + " = ?" + where(field);
      return update(sql, new Object[] { newValue, oldValue });
   }

   @Override
   public synchronized int delete(String field, Object value) {
      return update("DELETE FROM " + quote(table) + where(field), new Object[] { value });
   }

   @Override
   public synchronized int size() {
      try (Statement st = connection.createStatement();
            ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM " + quote(table))) {
         // COUNT(*) returns exactly one row, so the result of next is not checked.
         rs.next();
         return rs.getInt(1);
      } catch (SQLException e) {
         throw new IllegalStateException("Could not count rows of " + table, e);
      }
   }

   @Override
   public synchronized void setOrderingField(String field) {
      orderingField = field;
   }

   @Override
   public synchronized void setOrderAscending(boolean ascending) {
      orderAscending = ascending;
   }

   @Override
   public synchronized void setConnector(Connector connector) {
      this.connector = connector;
   }

   /**
    * Commits pending changes, then saves through the connector when one is set.
    */
   @Override
   public synchronized boolean flush() {
      try {
         // A commit failure throws instead of returning false.
         if (!connection.getAutoCommit()) {
            connection.commit();
         }
      } catch (SQLException e) {
         throw new IllegalStateException("Could not commit to " + table, e);
      }
      // The count resets before the connector runs, so a failed save still leaves hasChanged
      // false; without a connector flush returns true.
      changes = 0;
      return connector == null || connector.save();
   }

   @Override
   public synchronized boolean hasChanged() {
      return changes > 0;
   }

   /**
    * The result set is for toList, which closes it.
    */
   public synchronized ResultSet executeQuery(String sql) {
      try {
         // The statement is left open for toList to close through the result set.
         return connection.createStatement().executeQuery(sql);
      } catch (SQLException e) {
         throw new IllegalStateException("Could not execute: " + sql, e);
      }
   }

   /**
    * Reads the rows into copies typed by the table's fields, matched by column name, and closes
    * the result set and its statement.
    */
   public synchronized List<Row> toList(ResultSet rs) {
      List<Row> rows = new ArrayList<Row>();
      try {
         ResultSetMetaData meta = rs.getMetaData();
         String[] labels = new String[meta.getColumnCount()];
         for (int c = 0; c < labels.length; c++) {
            labels[c] = meta.getColumnLabel(c + 1);
         }
         int[] columns = new int[fields.length];
         for (int i = 0; i < fields.length; i++) {
            // Fields are matched to result columns by label without regard to case; a field
            // missing from the result gets null, and extra columns are ignored.
            columns[i] = DataSourceUtils.indexOf(labels, fields[i]);
         }
         while (rs.next()) {
            Object[] data = new Object[fields.length];
            for (int i = 0; i < fields.length; i++) {
               // columns holds zero-based positions, while JDBC numbers columns from 1.
               data[i] = columns[i] < 0 ? null : read(rs, columns[i] + 1, types[i]);
            }
            rows.add(new DefaultRow(this, data));
         }
         Statement st = rs.getStatement();
         rs.close();
         if (st != null) {
            st.close();
         }
      } catch (SQLException e) {
         throw new IllegalStateException("Could not read rows of " + table, e);
      }
      return rows;
   }

   /**
    * Commits pending changes and closes the connection.
    */
   public synchronized void close() {
      try {
         if (!connection.getAutoCommit()) {
            connection.commit();
         }
         connection.close();
      } catch (SQLException e) {
         throw new IllegalStateException("Could not close " + table, e);
      }
   }

   private static Object read(ResultSet rs, int column, Class<?> type) throws SQLException {
      // Checked first because JDBC getters such as getLong return 0 or false for SQL NULL.
      if (rs.getObject(column) == null) {
         return null;
      } else if (type == Long.class) {
         return rs.getLong(column);
      } else if (type == Integer.class) {
         return rs.getInt(column);
      } else if (type == Double.class) {
         return rs.getDouble(column);
      } else if (type == Float.class) {
         return rs.getFloat(column);
      } else if (type == Boolean.class) {
         return rs.getBoolean(column);
      }
      return rs.getString(column);
   }

   private static String where(String field) {
      // IS compares like = but also matches NULL, so a null value finds rows whose field is NULL.
      return " WHERE " + quote(field) + " IS ?";
   }

   private List<Row> select(String field, Object value, boolean first) {
      StringBuilder sql = new StringBuilder("SELECT * FROM ").append(quote(table));
      if (field != null) {
         sql.append(where(field));
      }
      if (orderingField != null) {
         sql.append(" ORDER BY ").append(quote(orderingField)).append(orderAscending ? " ASC" : " DESC");
      }
      if (first) {
         // Used by getFirst so only one row is fetched.
         sql.append(" LIMIT 1");
      }
      try (PreparedStatement st = connection.prepareStatement(sql.toString())) {
         if (field != null) {
            // Only the WHERE clause has a placeholder.
            st.setObject(1, value);
         }
         return toList(st.executeQuery());
      } catch (SQLException e) {
         throw new IllegalStateException("Could not execute: " + sql, e);
      }
   }

   private int update(String sql, Object[] params) {
      try (PreparedStatement st = connection.prepareStatement(sql)) {
         for (int i = 0; i < params.length; i++) {
            st.setObject(i + 1, params[i]);
         }
         int count = st.executeUpdate();
         if (count > 0) {
            // A statement that matched no rows is not counted as a change.
            changes++;
         }
         return count;
      } catch (SQLException e) {
         throw new IllegalStateException("Could not execute: " + sql, e);
      }
   }
}
