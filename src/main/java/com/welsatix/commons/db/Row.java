/*
 * Declares access to one record's values by position or field name, with typed getters per field,
 * setters and delete returning booleans, a deleted flag, and a link back to its DataSource.
 */
package com.welsatix.commons.db;

public interface Row {

   public Object[] getData();

   public boolean setData(Object[] data);

   public Object get(int index);

   public Object get(String fieldName);

   public int getInteger(String fieldName);

   public long getLong(String fieldName);

   public float getFloat(String fieldName);

   public double getDouble(String fieldName);

   public String getString(String fieldName);

   public char getChar(String fieldName);

   public byte getByte(String fieldName);

   public boolean set(int fieldIndex, Object data);

   public boolean set(String fieldName, Object data);

   public boolean delete();

   public boolean isDeleted();

   public String[] getFields();

   public DataSource getDataSource();

}
