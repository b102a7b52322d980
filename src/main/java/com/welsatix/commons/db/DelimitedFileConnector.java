package com.welsatix.commons.db;

import java.io.File;

/**
 * Saves the whole table as tab-delimited UTF-8 text readable by DataSourceUtils.loadDelimited.
 */
public class DelimitedFileConnector extends AbstractFileConnector {

   public DelimitedFileConnector(File file, DataSource ds) {
      super(file, ds);
   }

   @Override
   public boolean save() {
      // Rewrites the whole file; returns false when it cannot be written.
      return DataSourceUtils.saveDelimited(getDataSource(), getFile());
   }
}
