package com.welsatix.commons.db;

import java.io.File;

/**
 * Saves the whole table as a binary file readable by DataSourceUtils.loadBinary.
 */
public class BinaryFileConnector extends AbstractFileConnector {

   public BinaryFileConnector(File file, DataSource ds) {
      super(file, ds);
   }

   @Override
   public boolean save() {
      // Writes every row from getAll; returns false when the file cannot be written.
      return DataSourceUtils.saveBinary(getDataSource(), getFile());
   }
}
