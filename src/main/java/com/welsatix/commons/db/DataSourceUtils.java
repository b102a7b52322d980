/*
 * Converts tables to and from two file formats. The binary format stores, through Java
 * serialization, the name, the field names, the types and then a list of row arrays, in that
 * order, and loadBinary reads them back in the same order. The delimited format is built by
 * writeLine and escape on save, and taken apart by split, unescape, typeOf and parse on load. Both
 * load methods rebuild a DefaultDataSource through addLoaded, so loaded rows do not count as
 * unsaved changes, and both log any failure and return null.
 */
package com.welsatix.commons.db;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Reads and writes tables as binary files (Java serialization) and as delimited text.
 * <p>
 * Delimited format, UTF-8: line 1 the field names and line 2 the simple type names, both
 * tab-separated, then one line per row; values escape backslash, tab, LF and CR as \\, \t, \n,
 * \r, and a null value is written as \N.
 */
public class DataSourceUtils {

   private static final Logger logger = Logger.getLogger(DataSourceUtils.class);

   /**
    * These are the only types loadDelimited accepts, matched by the simple name that saveDelimited
    * writes, so a table with any other field type saves but does not load back.
    */
   private static final Class<?>[] TEXT_TYPES = { String.class, Long.class, Integer.class,
         Double.class, Float.class, Boolean.class };

   private static final String NULL = "\\N";

   /**
    * Returns null when the file is missing or unreadable.
    */
   public static DefaultDataSource loadBinary(File file) {
      // A missing path or a directory returns null without logging.
      if (!file.isFile()) {
         return null;
      }
      try (ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(new FileInputStream(file)))) {
         String name = (String) in.readObject();
         String[] fields = (String[]) in.readObject();
         Class<?>[] types = (Class<?>[]) in.readObject();
         DefaultDataSource ds = new DefaultDataSource(name, fields, types);
         // Each element must be an Object[] with the field count; a shorter or longer row aborts
         // the whole load, so no partial table is returned.
         for (Object data : (List<?>) in.readObject()) {
            Object[] values = (Object[]) data;
            if (values.length != fields.length) {
               throw new IOException("row length differs from the fields");
            }
            ds.addLoaded(values);
         }
         return ds;
      } catch (Exception e) {
         logger.error("Could not load binary table: " + file, e);
         return null;
      }
   }

   public static boolean saveBinary(DataSource ds, File file) {
      // Row arrays are copied out through getAll before the file is opened. The list is serialized
      // as a whole, so every value must be serializable, or the write fails and returns false.
      ArrayList<Object[]> rows = new ArrayList<Object[]>();
      Iterator<Row> iter = ds.getAll();
      while (iter.hasNext()) {
         rows.add(iter.next().getData());
      }
      try (ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(file)))) {
         out.writeObject(ds.getName());
         out.writeObject(ds.getFields());
         out.writeObject(ds.getTypes());
         out.writeObject(rows);
         return true;
      } catch (IOException e) {
         logger.error("Could not save binary table: " + file, e);
         return false;
      }
   }

   /**
    * Returns an empty table named after the file, with no connector.
    */
   public static DefaultDataSource createDefaultDataSource(File file, String[] fields, Class<?>[] types) {
      return new DefaultDataSource(file.getName(), fields, types);
   }

   /**
    * Returns null when the file is unreadable or malformed.
    */
   public static DefaultDataSource loadDelimited(File file) {
      try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
         String header = in.readLine();
         String typeLine = in.readLine();
         if (header == null || typeLine == null) {
            throw new IOException("missing header");
         }
         String[] fields = split(header);
         String[] typeNames = split(typeLine);
         if (typeNames.length != fields.length) {
            throw new IOException("fields and types differ in number");
         }
         Class<?>[] types = new Class<?>[fields.length];
         for (int i = 0; i < fields.length; i++) {
            types[i] = typeOf(typeNames[i]);
         }
         // The table is named by the absolute path, unlike createDefaultDataSource, which uses the
         // bare file name.
         DefaultDataSource ds = new DefaultDataSource(file.getAbsolutePath(), fields, types);
         String line;
         while ((line = in.readLine()) != null) {
            String[] values = split(line);
            if (values.length != fields.length) {
               throw new IOException("row has " + values.length + " values, expected " + fields.length);
            }
            Object[] data = new Object[values.length];
            for (int i = 0; i < values.length; i++) {
               // A value that does not parse, such as "abc" for an Integer field, throws
               // NumberFormatException, which the catch turns into a null result.
               data[i] = parse(values[i], types[i]);
            }
            ds.addLoaded(data);
         }
         return ds;
      } catch (Exception e) {
         logger.error("Could not load delimited table: " + file, e);
         return null;
      }
   }

   public static boolean saveDelimited(DataSource ds, File file) {
      String[] fields = ds.getFields();
      Class<?>[] types = ds.getTypes();
      try (Writer out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8))) {
         Object[] typeNames = new Object[types.length];
         for (int i = 0; i < types.length; i++) {
            typeNames[i] = types[i].getSimpleName();
         }
         writeLine(out, fields);
         writeLine(out, typeNames);
         Iterator<Row> iter = ds.getAll();
         while (iter.hasNext()) {
            writeLine(out, iter.next().getData());
         }
         return true;
      } catch (IOException e) {
         logger.error("Could not save delimited table: " + file, e);
         return false;
      }
   }

   private static void writeLine(Writer out, Object[] values) throws IOException {
      for (int i = 0; i < values.length; i++) {
         if (i > 0) {
            out.write('\t');
         }
         // A null is written as backslash-N. A text value that is itself backslash-N is escaped to
         // two backslashes and N, which is not the null marker and unescapes back to backslash-N.
         out.write(values[i] == null ? NULL : escape(values[i].toString()));
      }
      out.write('\n');
   }

   private static String escape(String s) {
      // The backslash must be doubled first; doing it after the others would double the
      // backslashes those replacements just added, so a tab would come back as the text
      // backslash-t.
      return s.replace("\\", "\\\\").replace("\t", "\\t").replace("\n", "\\n").replace("\r", "\\r");
   }

   private static String[] split(String line) {
      // The limit of -1 keeps trailing empty fields, so a row ending in a tab still has its full
      // value count; an empty line yields one empty value.
      String[] values = line.split("\t", -1);
      for (int i = 0; i < values.length; i++) {
         values[i] = unescape(values[i]);
      }
      return values;
   }

   private static String unescape(String s) {
      // Checked on the raw field, so only the exact two characters backslash and N mean null.
      if (NULL.equals(s)) {
         return null;
      }
      if (s.indexOf('\\') < 0) {
         return s;
      }
      StringBuilder sb = new StringBuilder(s.length());
      for (int i = 0; i < s.length(); i++) {
         char c = s.charAt(i);
         // A backslash before t, n or r becomes tab, LF or CR, and before any other character
         // becomes that character, so two backslashes give one. A backslash at the very end is
         // kept as it is.
         if (c == '\\' && i + 1 < s.length()) {
            c = s.charAt(++i);
            c = c == 't' ? '\t' : c == 'n' ? '\n' : c == 'r' ? '\r' : c;
         }
         sb.append(c);
      }
      return sb.toString();
   }

   private static Class<?> typeOf(String name) throws IOException {
      for (Class<?> type : TEXT_TYPES) {
         if (type.getSimpleName().equals(name)) {
            return type;
         }
      }
      throw new IOException("unsupported type: " + name);
   }

   private static Object parse(String value, Class<?> type) {
      if (value == null || type == String.class) {
         return value;
      } else if (type == Long.class) {
         return Long.valueOf(value);
      } else if (type == Integer.class) {
         return Integer.valueOf(value);
      } else if (type == Double.class) {
         return Double.valueOf(value);
      } else if (type == Float.class) {
         return Float.valueOf(value);
      }
      // Reached only for Boolean, the last of TEXT_TYPES; Boolean.valueOf yields true for "true"
      // in any case and false for any other text.
      return Boolean.valueOf(value);
   }

   /**
    * Returns the index of the field, matched without regard to case, or -1.
    */
   static int indexOf(String[] fields, String field) {
      // When two names differ only in case, the first one matches.
      for (int i = 0; i < fields.length; i++) {
         if (fields[i].equalsIgnoreCase(field)) {
            return i;
         }
      }
      return -1;
   }
}
