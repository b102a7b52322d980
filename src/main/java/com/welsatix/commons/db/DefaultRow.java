/*
 * Wraps one row's value array and ties it to its source. Reads take the current array directly.
 * Every write and delete goes through the owning DefaultDataSource, which checks the row and swaps
 * in a new array. Rows of any other source have no such owner, so their writes return false.
 */
package com.welsatix.commons.db;

import java.util.Arrays;

/**
 * A row of a DataSource. Rows of a DefaultDataSource are live; rows of other sources are read-only
 * copies.
 */
public class DefaultRow implements Row {

   private final DataSource ds;

   /**
    * Null unless ds is a DefaultDataSource; every write goes through it.
    */
   private final DefaultDataSource table;

   // replaced, never modified, so readers need no lock
   private volatile Object[] data;

   private volatile boolean deleted;

   DefaultRow(DataSource ds, Object[] data) {
      this.ds = ds;
      this.table = ds instanceof DefaultDataSource ? (DefaultDataSource) ds : null;
      this.data = data;
   }

   Object[] data() {
      return data;
   }

   void replace(Object[] data) {
      this.data = data;
   }

   void markDeleted() {
      deleted = true;
   }

   @Override
   public Object[] getData() {
      // Returns a copy, so editing it changes nothing until it is passed to setData.
      return data.clone();
   }

   @Override
   public boolean setData(Object[] data) {
      return table != null && table.setData(this, data);
   }

   @Override
   public Object get(int index) {
      return data[index];
   }

   @Override
   public Object get(String fieldName) {
      int index = ds.getFieldIndex(fieldName);
      return index < 0 ? null : data[index];
   }

   @Override
   public int getInteger(String fieldName) {
      // A null value or unknown field throws NullPointerException and a non-numeric value throws
      // ClassCastException; the other number getters behave the same way.
      return ((Number) get(fieldName)).intValue();
   }

   @Override
   public long getLong(String fieldName) {
      return ((Number) get(fieldName)).longValue();
   }

   @Override
   public float getFloat(String fieldName) {
      return ((Number) get(fieldName)).floatValue();
   }

   @Override
   public double getDouble(String fieldName) {
      return ((Number) get(fieldName)).doubleValue();
   }

   @Override
   public String getString(String fieldName) {
      Object value = get(fieldName);
      return value == null ? null : value.toString();
   }

   @Override
   public char getChar(String fieldName) {
      Object value = get(fieldName);
      // Other values give the first character of their text; null throws NullPointerException and
      // an empty string throws StringIndexOutOfBoundsException.
      return value instanceof Character ? (Character) value : value.toString().charAt(0);
   }

   @Override
   public byte getByte(String fieldName) {
      return ((Number) get(fieldName)).byteValue();
   }

   @Override
   public boolean set(int fieldIndex, Object data) {
      return table != null && table.setValue(this, fieldIndex, data);
   }

   @Override
   public boolean set(String fieldName, Object data) {
      // An unknown name gives index -1, which setValue rejects.
      return set(ds.getFieldIndex(fieldName), data);
   }

   @Override
   public boolean delete() {
      return table != null && table.remove(this);
   }

   @Override
   public boolean isDeleted() {
      return deleted;
   }

   @Override
   public String[] getFields() {
      return ds.getFields();
   }

   @Override
   public DataSource getDataSource() {
      return ds;
   }

   @Override
   public String toString() {
      return Arrays.deepToString(data);
   }
}
