/*
 * Base for connectors tied to a file and a DataSource; subclasses supply save.
 */
package com.welsatix.commons.db;

import java.io.File;

public abstract class AbstractFileConnector implements Connector {

   private final File file;

   private final DataSource ds;

   /**
    * Both arguments are required; the file is kept by absolute path, and getFile hands out a fresh
    * File each call.
    */
   public AbstractFileConnector(File file, DataSource ds) {
      if (file == null || ds == null) {
         throw new IllegalArgumentException("cannot construct Connector with null parameters");
      }
      this.file = new File(file.getAbsolutePath());
      this.ds = ds;
   }

   public File getFile() {
      return new File(file.getAbsolutePath());
   }

   public DataSource getDataSource() {
      return ds;
   }

   @Override
   public abstract boolean save();
}
