package com.welsatix.commons.db;

import java.util.Iterator;

/**
 * A table of rows with named, typed fields. Field names match without regard to case.
 */
public interface DataSource {

   public String getName();

   public String[] getFields();

   public Class<?>[] getTypes();

   /**
    * Returns -1 for an unknown field.
    */
   public int getFieldIndex(String field);

   /**
    * Returns false when the data is not accepted.
    */
   public boolean append(Object[] data);

   /**
    * Iterates over a snapshot, so rows may be deleted while iterating.
    */
   public Iterator<Row> getAll();

   /**
    * Returns the rows whose field equals value, in the current ordering.
    */
   public Iterator<Row> get(String field, Object value);

   public Row getFirst(String field, Object value);

   /**
    * Returns resultField of the first row whose field equals value, or null.
    */
   public Object lookup(String field, Object value, String resultField);

   /**
    * Returns the number of rows changed.
    */
   public int set(String field, Object oldValue, Object newValue);

   /**
    * Returns the number of rows deleted.
    */
   public int delete(String field, Object value);

   public int size();

   public void setOrderingField(String field);

   public void setOrderAscending(boolean ascending);

   /**
    * The connector is what flush saves through.
    */
   public void setConnector(Connector connector);

   /**
    * Saves pending changes; returns whether they were saved.
    */
   public boolean flush();

   /**
    * True while changes made since the last successful flush are pending.
    */
   public boolean hasChanged();

}
