/*
 * Keeps rows in memory as DefaultRow objects and counts every change. Once the count reaches the
 * auto-flush threshold, or when flush is called, the connector saves the table and the count
 * resets. Reads go through ordered, which sorts a copy by the ordering field; getAll caches that
 * sorted, unmodifiable copy in snapshot until a change, load, sort or order setting clears it. Row
 * values live in arrays that are replaced and never written in place, so an edit builds a new
 * array and swaps it in through DefaultRow.replace. Every public method except the constructor is
 * synchronized on the table.
 */
package com.welsatix.commons.db;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.ArrayUtils;

/**
 * An in-memory table, saved through its connector after a number of changes or on flush.
 */
public class DefaultDataSource implements DataSource {

   private String name;

   private String[] fields;

   private Class<?>[] types;

   private final List<DefaultRow> rows = new ArrayList<DefaultRow>();

   private Connector connector;

   /**
    * Any value of zero or less disables automatic saving.
    */
   private int autoFlushThreshold = -1;

   /**
    * Counts changes since the last successful flush; a failed save leaves it as is.
    */
   private int changes;

   private String orderingField;

   private boolean orderAscending = true;

   // what getAll returns until the next change
   private List<Row> snapshot;

   public DefaultDataSource(String name, String[] fields, Class<?>[] types) {
      if (fields.length != types.length) {
         throw new IllegalArgumentException("fields and types differ in length");
      }
      this.name = name;
      this.fields = fields.clone();
      this.types = types.clone();
   }

   @Override
   public synchronized String getName() {
      return name;
   }

   public synchronized void setName(String name) {
      this.name = name;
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

   @Override
   public synchronized boolean append(Object[] data) {
      if (data == null || data.length != fields.length) {
         return false;
      }
      // The array is cloned so the caller cannot later change the stored row without the table
      // knowing.
      rows.add(new DefaultRow(this, data.clone()));
      changed();
      return true;
   }

   /**
    * Adds a row read from storage, which is not a change.
    */
   synchronized void addLoaded(Object[] data) {
      // Stores the array as given, without cloning, and leaves the change count alone, so a
      // freshly loaded table reports hasChanged false.
      rows.add(new DefaultRow(this, data));
      snapshot = null;
   }

   @Override
   public synchronized Iterator<Row> getAll() {
      if (snapshot == null) {
         // Built from a copy of rows, so deletes during iteration change rows but not the list
         // being iterated.
         snapshot = ordered(new ArrayList<Row>(rows));
      }
      return snapshot.iterator();
   }

   @Override
   public synchronized Iterator<Row> get(String field, Object value) {
      return ordered(find(field, value)).iterator();
   }

   @Override
   public synchronized Row getFirst(String field, Object value) {
      Iterator<Row> iter = get(field, value);
      return iter.hasNext() ? iter.next() : null;
   }

   @Override
   public synchronized Object lookup(String field, Object value, String resultField) {
      Row row = getFirst(field, value);
      return row == null ? null : row.get(resultField);
   }

   @Override
   public synchronized int set(String field, Object oldValue, Object newValue) {
      // For an unknown field the index is -1, but find then returns nothing, so the loop never
      // indexes with it.
      int index = getFieldIndex(field);
      List<Row> found = find(field, oldValue);
      for (Row row : found) {
         // getData returns a copy; editing that copy and swapping it in keeps the old array intact
         // for readers holding it. Any number of matching rows counts as one change.
         Object[] data = row.getData();
         data[index] = newValue;
         ((DefaultRow) row).replace(data);
      }
      if (!found.isEmpty()) {
         changed();
      }
      return found.size();
   }

   @Override
   public synchronized int delete(String field, Object value) {
      List<Row> found = find(field, value);
      // DefaultRow defines no equals, so removal matches the found rows by identity; the HashSet
      // makes each contains check constant time.
      rows.removeAll(new HashSet<Row>(found));
      // Marking the rows lets rows already handed out refuse further edits through setValue and
      // setData.
      for (Row row : found) {
         ((DefaultRow) row).markDeleted();
      }
      if (!found.isEmpty()) {
         changed();
      }
      return found.size();
   }

   @Override
   public synchronized int size() {
      return rows.size();
   }

   /**
    * Returns false when a field of that name exists already.
    */
   public synchronized boolean addField(String field, Class<?> type) {
      if (getFieldIndex(field) >= 0) {
         return false;
      }
      fields = ArrayUtils.add(fields, field);
      types = ArrayUtils.add(types, type);
      for (DefaultRow row : rows) {
         // copyOf pads each row with null for the new field; for example, a row [a, 1] becomes [a,
         // 1, null].
         row.replace(Arrays.copyOf(row.data(), fields.length));
      }
      changed();
      return true;
   }

   /**
    * Returns false for an unknown field.
    */
   public synchronized boolean deleteField(String field) {
      int index = getFieldIndex(field);
      if (index < 0) {
         return false;
      }
      fields = ArrayUtils.remove(fields, index);
      types = ArrayUtils.remove(types, index);
      for (DefaultRow row : rows) {
         row.replace(ArrayUtils.remove(row.data(), index));
      }
      changed();
      return true;
   }

   /**
    * Sorts the stored rows once; setOrderingField orders every read instead.
    */
   public synchronized void sort(String field, boolean ascending) {
      // An unknown field does nothing. The new row order is not counted as a change, so it is
      // written only by the next save.
      int index = getFieldIndex(field);
      if (index >= 0) {
         rows.sort(comparator(index, ascending));
         snapshot = null;
      }
   }

   @Override
   public synchronized void setOrderingField(String field) {
      orderingField = field;
      snapshot = null;
   }

   @Override
   public synchronized void setOrderAscending(boolean ascending) {
      orderAscending = ascending;
      snapshot = null;
   }

   @Override
   public synchronized void setConnector(Connector connector) {
      this.connector = connector;
   }

   /**
    * With n > 0 the connector saves after n unsaved changes; -1 saves only on flush.
    */
   public synchronized void setAutoFlushThreshold(int threshold) {
      autoFlushThreshold = threshold;
   }

   @Override
   public synchronized boolean flush() {
      // Without a connector nothing is saved and false is returned; the change count resets only
      // after save reports success.
      if (connector == null || !connector.save()) {
         return false;
      }
      changes = 0;
      return true;
   }

   @Override
   public synchronized boolean hasChanged() {
      return changes > 0;
   }

   synchronized boolean setValue(DefaultRow row, int index, Object value) {
      // The index comes from the caller and may be -1 for an unknown field name, which is rejected
      // here.
      if (row.isDeleted() || index < 0 || index >= fields.length) {
         return false;
      }
      Object[] data = row.getData();
      data[index] = value;
      row.replace(data);
      changed();
      return true;
   }

   synchronized boolean setData(DefaultRow row, Object[] data) {
      if (row.isDeleted() || data == null || data.length != fields.length) {
         return false;
      }
      row.replace(data.clone());
      changed();
      return true;
   }

   synchronized boolean remove(DefaultRow row) {
      // Fails for a row already removed, so a second delete returns false.
      if (!rows.remove(row)) {
         return false;
      }
      row.markDeleted();
      changed();
      return true;
   }

   private void changed() {
      snapshot = null;
      changes++;
      if (autoFlushThreshold > 0 && changes >= autoFlushThreshold) {
         // flush runs on the calling thread while the lock is held; a failed save keeps the count,
         // so the next change tries again.
         flush();
      }
   }

   private List<Row> find(String field, Object value) {
      List<Row> found = new ArrayList<Row>();
      int index = getFieldIndex(field);
      if (index >= 0) {
         for (DefaultRow row : rows) {
            if (Objects.equals(row.data()[index], value)) {
               found.add(row);
            }
         }
      }
      return found;
   }

   private List<Row> ordered(List<Row> list) {
      // An ordering field that is null or unknown leaves rows in stored order.
      int index = orderingField == null ? -1 : getFieldIndex(orderingField);
      if (index >= 0) {
         list.sort(comparator(index, orderAscending));
      }
      return Collections.unmodifiableList(list);
   }

   /**
    * Nulls come first; values of different classes compare by their text.
    */
   @SuppressWarnings({ "unchecked", "rawtypes" })
   private static Comparator<Row> comparator(final int index, final boolean ascending) {
      // In descending order the result is negated, so nulls then come last. For example, Integer 2
      // and Long 10 differ in class and compare as text, putting "10" before "2".
      return (a, b) -> {
         Object x = a.get(index);
         Object y = b.get(index);
         int c;
         if (x == null || y == null) {
            c = x == null ? (y == null ? 0 : -1) : 1;
         } else if (x instanceof Comparable && x.getClass() == y.getClass()) {
            c = ((Comparable) x).compareTo(y);
         } else {
            c = x.toString().compareTo(y.toString());
         }
         return ascending ? c : -c;
      };
   }
}
