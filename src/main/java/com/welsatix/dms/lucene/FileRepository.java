/*
 * Keeps a Lucene index of the document files under a root directory in step with the disk. Each
 * file becomes a record of its metadata, any extracted text and a list of prefixed keys. One
 * list-item search on those keys can then select a single file, one directory, or a directory with
 * all its subdirectories, for querying or for deletion. Callers queue rebuilds through
 * scheduleRebuild, and runPeriodically first checks for the daily cleanup and full rebuild, then
 * drains the queue. Each queued rebuild deletes the records in its scope and walks the files
 * again.
 */
package com.welsatix.dms.lucene;

import com.welsatix.commons.db2.FieldDescriptor;
import com.welsatix.commons.db2.FieldType;
import com.welsatix.commons.db2.Record;
import com.welsatix.commons.db2.RecordPrototype;
import com.welsatix.dms.Configuration;
import com.welsatix.dms.DMSUtils;
import com.welsatix.dms.FileManager;
import com.welsatix.dms.FileUtils;
import com.welsatix.dms.FileWalker;
import com.welsatix.dms.PeriodicalTask;
import com.welsatix.dms.lucene.extract.Extractor;
import com.welsatix.dms.lucene.extract.ExtractorFactory;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.log4j.Logger;
import org.joda.time.DateTime;

public class FileRepository extends LuceneRepository implements PeriodicalTask {
	public final static String FIELD_DIR = "dir";
	public final static String FIELD_REF = "ref";
	public final static String FIELD_NAME = "name";
	public final static String FIELD_FILE = "file";
	public final static String FIELD_REVISION = "revision";
	public final static String FIELD_DATE = "date";
	public final static String FIELD_AUTHOR = "author";
	public final static String FIELD_COMMENT = "comment";
	public final static String FIELD_CONTENT = "content";
	public final static String FIELD_KEYS = "keys";
	/**
	 * D marks the record's own directory, F one file in it, and P its own directory and each
	 * ancestor, so the three kinds of key stay apart in the one keys field.
	 */
	private final static String KEY_PREFIX_DIR = "D";
	private final static String KEY_PREFIX_FILE = "F";
	private final static String KEY_PREFIX_PARENT = "P";
	public final static RecordPrototype PROTOTYPE = new RecordPrototype(
			new FieldDescriptor(FIELD_DIR, FieldType.String, null),
			new FieldDescriptor(FIELD_REF, FieldType.Integer, null),
			new FieldDescriptor(FIELD_NAME, FieldType.String, null),
			new FieldDescriptor(FIELD_FILE, FieldType.String, null),
			new FieldDescriptor(FIELD_REVISION, FieldType.Integer, null),
			new FieldDescriptor(FIELD_DATE, FieldType.Date, null),
			new FieldDescriptor(FIELD_AUTHOR, FieldType.String, null),
			new FieldDescriptor(FIELD_COMMENT, FieldType.String, null),
			new FieldDescriptor(FIELD_CONTENT, FieldType.String, null),
			new FieldDescriptor(FIELD_KEYS, FieldType.List, null)
			);
	
	/**
	 * Holds the arguments of one deferred rebuild, so scheduleRebuild returns at once and the work
	 * runs later from runPeriodically; toString feeds the failure log.
	 */
	private class RebuildTask {
		private File dir;
		private long ref;
		private boolean isRecursive;
		
		public RebuildTask(File dir, long ref, boolean isRecursive) {
			this.dir = dir;
			this.ref = ref;
			this.isRecursive = isRecursive;
		}
		
		public void run() throws IOException {
			FileRepository.this.rebuild(dir, ref, isRecursive);
		}
		
		@Override
		public String toString() {
			return dir.getAbsolutePath() + ", ref=" + ref + ", recursive=" + isRecursive;
		}
	}
	
	private static FileRepository instance = null;
	private static Logger logger = Logger.getLogger(FileRepository.class);
	
	private File fileRoot;
	/**
	 * A concurrent queue, so scheduleRebuild needs no lock while runPeriodically polls it.
	 */
	private ConcurrentLinkedQueue<RebuildTask> rebuildTasks = new ConcurrentLinkedQueue<RebuildTask>();
	/**
	 * Starts at construction time, so no full rebuild fires in the first minute after startup and
	 * cleanupFiles keeps any file modified since then.
	 */
	private long lastFullRebuildTimestamp = System.currentTimeMillis();
	/**
	 * Stays null when the configured time fails to parse, which disables the daily rebuild.
	 */
	private DateTime rebuildTime;
	
	/**
	 * A bad rebuild time is only logged and does not fail construction.
	 */
	public FileRepository(File path, File fileRoot) throws IOException {
		super(path);
		this.fileRoot = fileRoot;
		
		String rebuildTimeString = Configuration.getInstance().getFullIndexRebuildTime();
		try {
			rebuildTime = DMSUtils.parseTime(rebuildTimeString);
		} catch (IllegalArgumentException e) {
			Logger.getLogger(getClass()).error("Invalid full index rebuild time '" + rebuildTimeString + "'. Full index rebuilding is disabled.");
		}
	}
	
	@Override
	protected RecordPrototype getPrototype() {
		return PROTOTYPE;
	}

	/**
	 * Lazily creates the shared instance, with the index location from getFileRoot and the
	 * document tree from getDocRoot; if construction throws, null is returned and the next call
	 * tries again.
	 */
	public static synchronized FileRepository getInstance() {
		if (instance == null) {
			try {
				instance = new FileRepository(Configuration.getInstance().getFileRoot(), new File(Configuration.getInstance().getDocRoot()));
			} catch (IOException e) {
				logger.error("Failed to initialize file repository: " + e.getMessage());
			}
		}
		return instance;		
	}

	/**
	 * The instance is cleared even when close fails, so a later getInstance builds a fresh one.
	 */
	public static synchronized void destroyInstance() {
		if (instance != null) {
			try {
				instance.close();
			} catch (IOException e) {
				logger.error("Failed closing the repository: " + e.getMessage());
			}
			instance = null;
		}
	}
	
	public LuceneQuery getUserQuery(String user, boolean isIncoming, boolean isOutgoing) {
		LuceneQuery query = new LuceneQuery();
		query.addText(user, FIELD_AUTHOR);
		query.setSort(FIELD_DATE, true, true);

		return query;
	}
	
	/**
	 * Synchronized so two rebuilds never interleave their delete and re-add phases.
	 */
	public synchronized void rebuild(File root, long ref, boolean recurseIntoSubdirectories) throws IOException {
		delete(root, ref, recurseIntoSubdirectories);
		
		FileWalker walker = new FileWalker(ref, recurseIntoSubdirectories);
		walker.walk(root, new FileWalker.Callback() {
			@Override
			public void fileFound(File file, String name, long ref,
					int revision, Date date, String author, String comment) {
				// recycled files won't be indexed
				if (FileUtils.getRelativeDir(FileManager.getInstance().getRecycleBin(), file.getParentFile()) != null) {
					return;
				}
				// A file that fails to index is logged and skipped, so the rest of the walk still
				// runs.
				try {
					add(getFileRecord(file, name, ref, revision, date, author, comment));
				} catch (IOException e) {
					Logger.getLogger(FileRepository.class).error("Failed to index file " + file);
				}
			}});
	}
	
	public void rebuildFully() throws IOException {
		rebuild(fileRoot, -1, true);
	}

	/**
	 * Metadata and keys are always set; content is added only when the file is within the size
	 * limit, an extractor exists and extraction succeeds, so a skipped or failed extraction still
	 * indexes the metadata.
	 */
	public Record getFileRecord(File file, String name, long ref,
			int revision, Date date, String author, String comment) throws IOException {
		String dir = FileUtils.getRelativeDir(fileRoot, file.getParentFile());

		Record fileRecord = new Record(PROTOTYPE);
		fileRecord.setField(FileRepository.FIELD_REF, (int)ref);
		fileRecord.setField(FileRepository.FIELD_REVISION, revision);
		fileRecord.setField(FileRepository.FIELD_DIR, dir);
		fileRecord.setField(FileRepository.FIELD_NAME, name);
		fileRecord.setField(FileRepository.FIELD_DATE, date);
		fileRecord.setField(FileRepository.FIELD_AUTHOR, author);
		fileRecord.setField(FileRepository.FIELD_COMMENT, comment);
		fileRecord.setField(FileRepository.FIELD_KEYS, buildListOfKeys(dir, ref));
		
		if (file.length() > Configuration.getInstance().getIndexableFileSizeLimit()) {
			Logger.getLogger(getClass()).info("File " + file + " is too large for content extraction and indexing (" + file.length() + " bytes). Skipping.");
			return fileRecord;
		}
		
		Extractor extractor = ExtractorFactory.createExtractor(file);
		if (extractor != null) {
			InputStream source = new BufferedInputStream(new FileInputStream(file));
			try {
				Logger.getLogger(getClass()).info("Extracting text content of file " + file);
				fileRecord.setField(FileRepository.FIELD_CONTENT, extractor.extractText(source));
			} catch (Exception e) {
				Logger.getLogger(getClass()).error("Failed to index file content for file " + file);
			}
			source.close ();
		}

		return fileRecord;
	}
	
	private Iterator<Record> searchByKey (String key) throws IOException {
		LuceneQuery query = new LuceneQuery();
		query.addListItem(key, FIELD_KEYS);
		return search(query);

	}

	/**
	 * Matches every file in dir and in its subdirectories, because each record carries a parent
	 * key for its own directory and for each ancestor.
	 */
	public LuceneQuery getQuery(String dir) {
		LuceneQuery query = new LuceneQuery();
		query.addListItem(buildParentKey(dir), FIELD_KEYS);
		
		return query;
	}
	
	/**
	 * Picks the narrowest key for the scope: the parent key when recursive, the directory key when
	 * ref is negative, otherwise the file key for that ref. The root with a negative ref and
	 * recursion clears the whole index instead.
	 */
	public void delete (File root, long ref, boolean deleteSubdirectories) throws IOException {
		String dir = FileUtils.getRelativeDir(fileRoot, root);
		if (dir.equals("/") && ref < 0 && deleteSubdirectories) {
			clear();
			return;
		}
		
		Iterator<Record> iter = searchByKey(deleteSubdirectories ? buildParentKey(dir) : ref < 0 ? buildDirKey(dir) : buildFileKey(dir, ref));
		// Ids are gathered first so the search results are read in full before the index changes,
		// and one commit then covers all the deletes.
		LinkedList<String> toBeDeleted = new LinkedList<String>();
		while (iter.hasNext ()) {
			Record fileRecord = iter.next();
			toBeDeleted.add(fileRecord.getId());
		}
		for (String id : toBeDeleted) {
			delete(id, false);
		}
		commit();
	}

	/**
	 * For dir /a/b and ref 7 the loop finds a slash at 0 (skipped, as it would give an empty
	 * prefix) and one at 2, so the keys are P/, P/a, P/a/b, D/a/b and F/a/b#7. For the root the
	 * leading P/ is left out here, so it appears once.
	 */
	private String[] buildListOfKeys(String dir, long ref) {
		LinkedList<String> parents = new LinkedList<String>();

		int pos = 0;
		if (!dir.equals("/")) {
			parents.add(buildParentKey("/"));
		}
		while (true) {
			int nextPos = dir.indexOf('/', pos);
			if (nextPos < 0) {
				break;
			}
			
			if (nextPos > 0) {
				parents.add(buildParentKey(dir.substring(0, nextPos)));
			}
			pos = nextPos+1;
		}
		parents.add(buildParentKey(dir));
		parents.add(buildDirKey(dir));
		parents.add(buildFileKey(dir, ref));
		
		String[] parentsArray = new String[parents.size()];
		return parents.toArray(parentsArray);
	}

	private String buildDirKey(String dir) {
		return KEY_PREFIX_DIR + dir;
	}

	private String buildParentKey(String parent) {
		return KEY_PREFIX_PARENT + parent;
	}

	private String buildFileKey(String dir, long ref) {
		return KEY_PREFIX_FILE + dir + "#" + ref;
	}
	
	/**
	 * Files the walker reports count as registered. An unregistered ordinary file marks its
	 * directory as new when that directory has no table file, is kept when modified since the last
	 * full rebuild, and is deleted otherwise.
	 */
	private void cleanupFiles() {
		final HashSet<File> files = new HashSet<File> ();
		FileWalker walker = new FileWalker(-1, true);
		walker.walk(fileRoot, new FileWalker.Callback() {
			@Override
			public void fileFound(File file, String name, long ref,
					int revision, Date date, String author, String comment) {
				files.add(file);
			}
		});
		
		HashSet<File> newDirectories = new HashSet<File> ();
		
		Iterator<File> filesIter = org.apache.commons.io.FileUtils.iterateFiles(fileRoot, null, true);
		while (filesIter.hasNext()) {
			File file = filesIter.next();
			// Files the walker reports are registered; anything else outside system directories is
			// a candidate for deletion, except system files such as the table or a bin's origin.
			if (file.isFile() && !FileManager.getInstance().isSystemFile(file) && !files.contains(file)) {
				File dir = file.getParentFile();
				if (DMSUtils.isSystemDirectory(dir)) {
					continue;
				}
				
				File tableFile = new File(dir, "!TABLE!.txt");
				if (!tableFile.exists()) {
					newDirectories.add(dir);
					continue;
				}
				if (file.lastModified() > lastFullRebuildTimestamp) {
					continue;
				}
				Logger.getLogger(getClass()).info("Deleting unregistered file: " + file);
				file.delete();
			}
		}
		
		// New directories are registered after the scan, so each is handled once; a null table
		// counts as a failed registration.
		for (File dir : newDirectories) {
			Logger.getLogger(getClass()).info("Register newly found directory: " + dir);
			if (FileManager.getInstance().getTableFor(dir) == null) {
				Logger.getLogger(getClass()).error("Failed registering new directory: " + dir);
			}
		}
	}
	
	/**
	 * Only queues the work for the next runPeriodically; requests inside the recycle bin are
	 * dropped.
	 */
	public void scheduleRebuild(File root, long ref, boolean recurseIntoSubdirectories) {
		String path = FileUtils.getRelativeDir(FileManager.getInstance().getRecycleBin(), root);
		if (path != null) {
			// recycled files won't be indexed
			return;
		}

		logger.debug("Scheduled index rebuild for ref " + ref + " in directory: " + root.getAbsolutePath());
		rebuildTasks.add(new RebuildTask(root, ref, recurseIntoSubdirectories));
	}
	
	/**
	 * The check runs every period, so the 60-second guard stops repeats in the matching minute. A
	 * run at 02:00:05 sets the timestamp, and a call at 02:00:40 sees 35 seconds elapsed and
	 * returns.
	 */
	private void fullyRebuildIndexIfNeeded() {
		if (rebuildTime == null) {
			return;
		}

		DateTime now = DateTime.now();
		if (now.getHourOfDay() != rebuildTime.getHourOfDay() || now.getMinuteOfHour() != rebuildTime.getMinuteOfHour()) {
			return;
		}
		long nowMillis = System.currentTimeMillis();
		if (lastFullRebuildTimestamp + 60000 >= nowMillis) {
			// already did it in this minute
			return;
		}
		// Failures are only logged and the timestamp is still updated, so a failed run is not
		// retried in the same minute.
		try {
			Logger.getLogger(getClass()).info("Cleaning up document repository...");
			cleanupFiles();
			Logger.getLogger(getClass()).info("Finished cleaning up document repository.");
			rebuildFully();
		} catch (Exception e) {
			Logger.getLogger(getClass()).error("Failed while running periodical routines", e);	
		}
		// Set after the cleanup, which keeps the files changed since the previous run
		lastFullRebuildTimestamp = nowMillis;
	}

	/**
	 * A failing task is logged and the rest still run; tasks queued while draining are taken by
	 * the same loop.
	 */
	@Override
	public void runPeriodically() {
		fullyRebuildIndexIfNeeded();
		RebuildTask task;
		while ((task = rebuildTasks.poll()) != null) {
			try {
				task.run();
			} catch (IOException e) {
				Logger.getLogger(getClass()).error("Failed executing rebuild task: " + task);
			}
		}
	}
}
