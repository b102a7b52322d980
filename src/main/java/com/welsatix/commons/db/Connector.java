/*
 * Single-method contract for persisting data, reporting success as a boolean.
 */
package com.welsatix.commons.db;

public interface Connector {

   public boolean save();

}
