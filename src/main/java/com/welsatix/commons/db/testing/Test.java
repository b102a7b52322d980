/*
 * Manual drivers that exercise the db data sources. test0 and test1 load one shared
 * DefaultDataSource or SQLDataSource from several threads, with appends and full reads running at
 * once. test2 and test3 run lookups, updates, deletes and a delimited export against SQLite
 * tables. test4 and test5 fill a CSV or delimited file source, then reorder its rows or drop a
 * column. Each test builds its own source, appends rows of thread name, random number and counter,
 * and calls flush to persist them; results go only to standard output.
 */
package com.welsatix.commons.db.testing;

import com.welsatix.commons.db.CSVFileConnector;
import com.welsatix.commons.db.DataSourceUtils;
import com.welsatix.commons.db.DefaultDataSource;
import com.welsatix.commons.db.DelimitedFileConnector;
import com.welsatix.commons.db.Row;
import com.welsatix.commons.db.SQLDataSource;

import java.io.File;
import java.util.Iterator;
import java.util.Random;
import java.util.concurrent.TimeUnit;

public class Test {

	public static void test0(){
		final File f = new File("test.txt");
		System.out.println(f.getAbsolutePath());
		// Every test row has three columns matching these names and types, for example
		// {"Thread-0", 42, 7}.
		final DefaultDataSource ds = new DefaultDataSource("test", new String[]{"Thread", "Number", "ID"}, new Class<?>[]{String.class, Integer.class, Integer.class});
		ds.setAutoFlushThreshold(-1);
		// The connector takes the source itself as an argument, so it can only be attached once
		// the source exists; ',' is the field separator.
		ds.setConnector(new CSVFileConnector(f, ds, ','));
		Thread[] threads = new Thread[5];
		
		// The loop fills indexes 0 to 2, leaving indexes 3 and 4 for the heavier writer and the
		// reader below.
		for(int i = 0; i < (threads.length - 2); i++){
			threads[i] = new Thread(){
				@Override
				public void run(){
					Random r = new Random();
					int sum = 0;
					int i = 0;
					// Each of these writers appends 100001 rows, and the counter i goes into the
					// ID column, so IDs repeat across threads.
					for(; i < 100001; i++){
						long time = System.currentTimeMillis();
						ds.append(new Object[]{Thread.currentThread().getName(), r.nextInt(100), i});
						// time becomes start minus end, a value of zero or less, so subtracting it
						// adds the elapsed milliseconds to sum.
						time = time - System.currentTimeMillis();
						sum -= time;
					}
					// After the loop i equals 100001, so this is the integer mean per append;
					// calls shorter than 1 ms add 0, which pulls the mean toward 0.
					System.out.println(Thread.currentThread().getName() + " average transaction time: " + sum / i + " ms");
					System.out.println(Thread.currentThread().getName() + " flushing" + "; changes: " + ds.hasChanged());
					long t = System.currentTimeMillis();
					// flush runs while other threads may still be appending, which is why
					// hasChanged is printed both before and after it.
					ds.flush();
					System.out.println(Thread.currentThread().getName() + "; flushed in " + (System.currentTimeMillis() - t) + " ms");
					System.out.println(Thread.currentThread().getName() + "; concurrent changes: " + ds.hasChanged());
				}
			};
		}

		threads[3] = new Thread(){
			@Override
			public void run(){
				Random r = new Random();
				int sum = 0;
				int i = 0;
				// 300001 appends, three times as many as the other writers, so this thread keeps
				// writing after they have flushed.
				for(; i < 300001; i++){
					long time = System.currentTimeMillis();
					ds.append(new Object[]{Thread.currentThread().getName(), r.nextInt(100), i});
					time = time - System.currentTimeMillis();
					sum -= time;
				}
				System.out.println(Thread.currentThread().getName() + " average transaction time: " + sum / i + " ms");
				System.out.println(Thread.currentThread().getName() + " flushing" + "; changes: " + ds.hasChanged());
				long t = System.currentTimeMillis();
				ds.flush();
				System.out.println(Thread.currentThread().getName() + "; flushed in " + (System.currentTimeMillis() - t) + " ms");
				System.out.println(Thread.currentThread().getName() + "; concurrent changes: " + ds.hasChanged());
			}
		};

		threads[4] = new Thread(){
			@Override
			public void run(){
				int sum = 0;
				int i = 0;
				for(; i < 200000; i++){
					long time = System.currentTimeMillis();
					// Only the cost of the getAll call itself is timed; the returned iterator is
					// never walked.
					ds.getAll();
					time = time - System.currentTimeMillis();
					sum -= time;
				}
				System.out.println(Thread.currentThread().getName() + " average transaction time: " + sum / i + " ms");
				System.out.println(Thread.currentThread().getName() + "; finished");
			}
		};

		// The threads are started but not joined, so test0 returns at once and the program keeps
		// running until they finish.
		for(int i = 0; i < threads.length; i++){
			threads[i].start();
		}
	}

	public static void test1(){
		final File f = new File("test.txt");
		System.out.println(f.getAbsolutePath());
		// Same three columns, stored in table test_db of an SQLite file through the SQLite JDBC
		// driver.
		final SQLDataSource ds = new SQLDataSource("org.sqlite.JDBC", "jdbc:sqlite:test_db.txt", "test_db", new String[]{"Thread", "Number", "ID"}, new Class<?>[]{String.class, Integer.class, Integer.class});
		ds.setAutoCommit(false);
		Thread[] threads = new Thread[5];
		
		// The bound gives indexes 0 to 3, and index 3 is then replaced by the 3001-row writer, so
		// three threads append 1001 rows each.
		for(int i = 0; i < (threads.length - 1); i++){
			threads[i] = new Thread(){
				@Override
				public void run(){
					Random r = new Random();
					int sum = 0;
					int i = 0;
					for(; i < 1001; i++){
						long time = System.currentTimeMillis();
						ds.append(new Object[]{Thread.currentThread().getName(), r.nextInt(100), i});
						time = time - System.currentTimeMillis();
						sum -= time;
					}
					System.out.println(Thread.currentThread().getName() + " average transaction time: " + sum / i + " ms");
					System.out.println(Thread.currentThread().getName() + " flushing" + "; changes: " + ds.hasChanged());
					ds.flush();
					System.out.println(Thread.currentThread().getName() + "; concurrent changes: " + ds.hasChanged());
				}
			};
		}

		threads[3] = new Thread(){
			@Override
			public void run(){
				Random r = new Random();
				int sum = 0;
				int i = 0;
				for(; i < 3001; i++){
					long time = System.currentTimeMillis();
					ds.append(new Object[]{Thread.currentThread().getName(), r.nextInt(100), i});
					time = time - System.currentTimeMillis();
					sum -= time;
				}
				System.out.println(Thread.currentThread().getName() + " average transaction time: " + sum / i + " ms");
				System.out.println(Thread.currentThread().getName() + " flushing" + "; changes: " + ds.hasChanged());
				ds.flush();
				System.out.println(Thread.currentThread().getName() + "; concurrent changes: " + ds.hasChanged());
			}
		};

		threads[4] = new Thread(){
			@Override
			public void run(){
				int sum = 0;
				int i = 0;
				// 2000 full reads, timed the same way as the writers' appends.
				for(; i < 2000; i++){
					long time = System.currentTimeMillis();
					ds.getAll();
					time = time - System.currentTimeMillis();
					sum -= time;
				}
				System.out.println(Thread.currentThread().getName() + " average transaction time: " + sum / i + " ms");
				System.out.println(Thread.currentThread().getName() + "; finished");
			}
		};

		for(int i = 0; i < threads.length; i++){
			threads[i].start();
		}
		// The size is read after a fixed five-second pause, not after joining, so it counts only
		// what has been appended by then.
		try{
			TimeUnit.SECONDS.sleep(5);
		}catch(InterruptedException e){
			e.printStackTrace();
		}
		System.out.println(ds.size());
		
	}
	
	public static void test2(){
		// Unlike test1, no column names or types are passed when opening this table.
		SQLDataSource ds = new SQLDataSource("org.sqlite.JDBC", "jdbc:sqlite:D:\\DMS_TESTING\\config\\database.dat", "timesheets");
		// Rows from the getAll below come back ordered by the id column.
		ds.setOrderingField("id");
		ds.getFields();
		Iterator<Row> iter = ds.getAll();
		while(iter.hasNext()){
			Row row = iter.next();
			System.out.println(row.toString());
		}
		System.out.println(ds.lookup("user", "qwerty", "timestamp"));
		System.out.println(ds.getFirst("user", "testuser"));
		System.out.println(ds.set("description", "някакви неща", "някакви ДРУГИ неща"));
		// The row with id 19 is deleted and then appended again with id "19", so the table ends
		// with a fresh row under the same id.
		ds.delete("id", 19);
		ds.append(new Object[]{"19","33","qwerty","12","some description","1464267886199"});
		// flush persists the delete and the append before the contents are exported to a delimited
		// text file.
		ds.flush();
		DataSourceUtils.saveDelimited(ds, new File("D:\\DMS_TESTING\\config\\test.txt"));
	}
	
	public static void test3(){
		// Reopens the table test1 writes, with the same field list, so its rows can be queried and
		// changed.
		final SQLDataSource ds = new SQLDataSource("org.sqlite.JDBC", "jdbc:sqlite:test_db.txt", "test_db", new String[]{"Thread", "Number", "ID"}, new Class<?>[]{String.class, Integer.class, Integer.class});
		ds.setAutoCommit(false);
		ds.getFields();
		Iterator<Row> iter = ds.getAll();
		while(iter.hasNext()){
			Row row = iter.next();
			System.out.println(row.toString());
		}
		// The queried values match what test1 writes: default thread names such as "Thread-4" and
		// counters in the ID column.
		System.out.println(ds.lookup("Thread", "Thread-4", "ID"));
		System.out.println(ds.getFirst("ID", 300));
		System.out.println(ds.set("Thread", "Thread-4", "Thread-666"));
		// Unlike test2, the return value of delete is printed.
		System.out.println(ds.delete("ID", 19));
		ds.flush();
		DataSourceUtils.saveDelimited(ds, new File("D:\\DMS_TESTING\\config\\test.txt"));
	}
	
	public static void test4(){
		final File f = new File("test.txt");
		System.out.println(f.getAbsolutePath());
		DefaultDataSource ds = new DefaultDataSource("test", new String[]{"Thread", "Number", "ID"}, new Class<?>[]{String.class, Integer.class, Integer.class});
		ds.setAutoFlushThreshold(-1);
		ds.setConnector(new CSVFileConnector(f, ds, ','));
		Random r = new Random();
		// All 101 rows come from the calling thread, so every Thread value is the same.
		for(int i = 0; i < 101; i++){
			ds.append(new Object[]{Thread.currentThread().getName(), r.nextInt(100), i});
		}
		ds.flush();
		// Ordering is set after flush and applies to the getAll below, highest Number first.
		ds.setOrderingField("Number");
		ds.setOrderAscending(false);
		Iterator<Row> iter = ds.getAll();
		while(iter.hasNext()){
			Row row = iter.next();
			System.out.println(row.toString());
		}
	}
	
	public static void test5(){
		final File f = new File("test.txt");
		System.out.println(f.getAbsolutePath());
		DefaultDataSource ds = new DefaultDataSource("test", new String[]{"Thread", "Number", "ID"}, new Class<?>[]{String.class, Integer.class, Integer.class});
		ds.setAutoFlushThreshold(-1);
		// DelimitedFileConnector is built without a separator argument, unlike the CSV connector
		// in the other tests.
		ds.setConnector(new DelimitedFileConnector(f, ds));
		Random r = new Random();
		for(int i = 0; i < 100001; i++){
			ds.append(new Object[]{Thread.currentThread().getName(), r.nextInt(100), i});
		}
		// The column is removed after 100001 rows are buffered and before flush writes them.
		ds.deleteField("thread");
		ds.flush();
	}
	
	public static void main(String[] args) {
		// Only test5 runs; reaching another test means changing this call.
		test5();
	}
}
