/*
 * Writes a data source to a CSV file through the CsvWriter library. The field names become the
 * first record, then each row from getAll follows in that order, with every value turned into
 * text. Returns true on success and false after logging an I/O failure.
 */
package com.welsatix.commons.db;

import com.csvreader.CsvWriter;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;

import org.apache.log4j.Logger;

/**
 * Saves the table as UTF-8 CSV: a header with the field names, then one record per row.
 */
public class CSVFileConnector extends AbstractFileConnector {

   private static final Logger logger = Logger.getLogger(CSVFileConnector.class);

   private final char delimiter;

   public CSVFileConnector(File file, DataSource ds, char delimiter) {
      super(file, ds);
      this.delimiter = delimiter;
   }

   @Override
   public boolean save() {
      File file = getFile();
      CsvWriter writer = new CsvWriter(file.getPath(), delimiter, StandardCharsets.UTF_8);
      try {
         writer.writeRecord(getDataSource().getFields());
         Iterator<Row> iter = getDataSource().getAll();
         while (iter.hasNext()) {
            Object[] data = iter.next().getData();
            String[] values = new String[data.length];
            for (int i = 0; i < data.length; i++) {
               // Null values become empty cells, so a reader cannot tell them apart from empty
               // strings.
               values[i] = data[i] == null ? "" : data[i].toString();
            }
            writer.writeRecord(values);
         }
         return true;
      } catch (IOException e) {
         logger.error("Could not write CSV file: " + file, e);
         return false;
      } finally {
         writer.close();
      }
   }
}
