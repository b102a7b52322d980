/*
 * Wraps one SQLite connection. The constructor loads the driver, opens a file-backed database and,
 * if the file did not exist yet, runs the bundled database.sql script to build the schema. save
 * builds a REPLACE statement from a Record and a list of field names, and load turns each result
 * row into a Record keyed by column name. Both go through prepare, so values are passed as
 * parameters while table and column names are written into the SQL text. Failures are logged and
 * reported as false or null, not thrown.
 */
package com.welsatix.commons.db2;

import com.welsatix.dms.Configuration;
import com.welsatix.dms.DMSUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

public class Database {

	private static final String STORAGE_FILE = "database.dat";
	private static final String DATABASE_SCRIPT = "database.sql";
	
	private static Database instance;
	
	private Connection connection;
	private Logger logger = Logger.getLogger(this.getClass());
	
	/**
	 * The first call builds the instance from the configured root plus database.dat; later calls
	 * return that same object.
	 */
	public static Database getInstance(){
		if(instance == null){
			instance = new Database(new File(Configuration.getInstance().getConfigRoot() + STORAGE_FILE));
		}
		return instance;
	}
	
	public Database(File storage){
		try{
			Class.forName("org.sqlite.JDBC");
		}catch(ClassNotFoundException e){
			logger.error("Missing SQLite driver", e);
			return;
		}

		boolean databaseExists = storage.exists();  // Whether the database file existed before connecting
		// The existence check has to happen first, because the SQLite driver creates the file
		// while connecting.
		try{
			connection = DriverManager.getConnection("jdbc:sqlite:" + storage.getAbsolutePath());
		}catch(SQLException e){
			logger.error("Failed to initialize connection to the database stored under: " + storage);
			// On any failure the constructor returns early and connection stays null.
			return;
		}
		
		// The schema script runs only for a newly created file; an existing database is used as it
		// is.
		if(!databaseExists && !createDatabase()){
			logger.error("Database manager failed to initialize because the initial database schema could not be created");
			return;
		}
	}
	
	private boolean createDatabase(){
		logger.info("Creating initial empty database...");
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		// The script is found as a classpath resource through the current thread's context class
		// loader.
		InputStream schemaStream = loader.getResourceAsStream(DATABASE_SCRIPT);
		boolean result = executeScript(schemaStream);
		if(result){
			logger.info("Empty database successfully created");
		}
		return result;
	}
	
	public boolean executeScript(InputStream scriptStream){
		StringBuilder builder = new StringBuilder();
		char[] buffer = new char[1000];
		int readChars = 0;
		try(BufferedReader reader = new BufferedReader(new InputStreamReader(scriptStream))){
			// read returns -1 at end of stream, which ends the loop; try-with-resources closes the
			// reader and the stream under it.
			while((readChars = reader.read(buffer)) > 0)
				builder.append(buffer, 0, readChars);
		}catch(IOException e){
			logger.error("Failed reading database schema", e);
			return false;
		}
		String script = builder.toString();
		// Splits on each semicolon and the whitespace around it: "CREATE TABLE a(x);\n CREATE
		// TABLE b(y);\n" gives "CREATE TABLE a(x)" and "CREATE TABLE b(y)", because split drops
		// the trailing empty piece. A semicolon inside a string literal would split there too.
		String[] queries = script.split("\\s*;\\s*");

		try(Statement stat = connection.createStatement()){
			// Statements run in order; the first failure stops the rest and returns false, and the
			// statements before it stay executed.
			for(String query : queries){
				stat.executeUpdate(query);
			}
			return true;
		}catch(SQLException e){
			logger.error("Failed to execute database creation script", e);
			return false;
		}
	}

	private PreparedStatement prepare(String query, Object[] bindings) throws SQLException{
		PreparedStatement stat = connection.prepareStatement(query);
		int index = 1;
		if(bindings != null){
			for(Object value : bindings){
				// JDBC parameters are 1-based, so bindings[0] fills the first '?'; null bindings
				// leave the statement without parameters.
				stat.setObject(index ++, value);
			}
		}
		return stat;
	}

	public boolean save(Record record, String tableName, String[] fields) {
		// For fields {"id","name"} this builds "REPLACE INTO t (id,name) VALUES (?,?)"; in SQLite,
		// REPLACE deletes any row that clashes on a unique key and then inserts the new one.
		StringBuilder query = new StringBuilder("REPLACE INTO ");
		query.append(tableName).append(" (");
		Object[] values = new Object[fields.length];
		for(int idx = 0; idx < fields.length; idx ++){
			if(idx > 0)
				query.append(',');
			query.append(fields[idx]);
			// Values are collected in the same order as the field names, so each one binds to its
			// matching '?'.
			values[idx] = transformValue(record.getField(fields[idx]));
		}
		query.append(") VALUES (");
		for(int idx = 0; idx < fields.length; idx ++){
			if(idx > 0)
				query.append(',');
			query.append('?');
		}
		query.append(")");
		return save(query.toString(), values);
	}
	
	/**
	 * Runs any write with bound values and returns false, logging the query, on SQLException.
	 */
	public boolean save(String query, Object... values){
		try(PreparedStatement statement = prepare(query, values)){
			statement.executeUpdate();
			return true;
		}catch(SQLException e){
			logger.error("Failed to save data to database: " + query, e);
			return false;
		}
	}

	public Record loadFirst(String query, Object... values) {
		List<Record> results = load(query, values);
		// null comes back both for a failed query and for one with no rows, so callers cannot tell
		// the two apart.
		if(results != null && !results.isEmpty())
			return results.get(0);
		return null;
	}
	
	public List<Record> load(String query, Object... values) {
		LinkedList<Record> result = new LinkedList<Record>();
		try(PreparedStatement stat = prepare(query, values); ResultSet rs = stat.executeQuery()){
			ResultSetMetaData metaData = rs.getMetaData();
			int size = metaData.getColumnCount();
			// Column names are read once and shared by every Record built from this result.
			String[] columns = new String[size];
			for(int idx = 1; idx <= size; idx ++)
				columns[idx - 1] = metaData.getColumnName(idx);
			while(rs.next()){
				Record newRec = new Record(columns);
				for(int idx = 1; idx <= size; idx ++)
					newRec.setField(idx - 1, rs.getObject(idx));
				result.add(newRec);
			}
			return result;
		}catch(SQLException e){
			logger.error("Failed to save data to database", e);
			// A failed query gives null, while a query that matches nothing gives an empty list.
			return null;
		}
	}

	private Object transformValue(Object value){
		// java.util.Date and its subclasses are converted through DMSUtils before binding; every
		// other value passes through unchanged.
		if(value instanceof Date){
			return DMSUtils.dateToTimestamp((Date)value, false);
		}
		return value;
	}

}
