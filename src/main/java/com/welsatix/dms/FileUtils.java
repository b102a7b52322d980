package com.welsatix.dms;

import com.welsatix.commons.db.DataSource;
import com.welsatix.commons.db.Row;
import com.welsatix.dms.lucene.FileRepository;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.log4j.Logger;

public class FileUtils {
    private static final Logger logger = Logger.getLogger(FileUtils.class);
    
    /** Returns the name of the file with the given ref */
    public static String getFileNameFor(long ref, String dir) {
        // The table is looked up per call from the directory path. Returns null when no row has
        // this ref, depending on DataSource.lookup.
        File fDir = new File(dir);
        DataSource ds = FileManager.getInstance().getTableFor(fDir);
        return (String) ds.lookup("$REF", new Long(ref), "File");
    }
    
    /** Returns the real file with the given ref */
    public static File getFileFor(long ref, String dir) {
        File fDir = new File(dir);
        DataSource ds = FileManager.getInstance().getTableFor(fDir);
        // "$FILE" holds the physical file name on disk, while "File" holds the display name shared
        // by all revisions.
        String fn = (String) ds.lookup("$REF", new Long(ref), "$FILE");
        return new File(fDir, fn);
    }
    
    /** Returns the row of the revision with the given ref */
    public static Row getRowFor(long ref, String dir) {
        File fDir = new File(dir);
        DataSource ds = FileManager.getInstance().getTableFor(fDir);
        return ds.getFirst("$REF", new Long(ref));
    }
    
    /** Returns the row of the highest revision of the file with given name */
    public static Row getRowFor(String name, String dir) {
        File fDir = new File(dir);
        DataSource ds = FileManager.getInstance().getTableFor(fDir);
        Iterator<Row> iter = ds.get("File", name);
        if (!iter.hasNext()) return null;
        Row found = null;
        int rev = -1, fileRev;
        Row row;
        while (iter.hasNext()) {
            row = iter.next();
            fileRev = ((Integer) row.get("Revision")).intValue();
            if (rev < fileRev) {
                found = row;
                rev = fileRev;
            }
        }
        return found;
    }
    
    /** Deletes the revision with the given ref */
    public static boolean deleteRevision(long ref, String dir) {
        logger.debug("Deleting revision ref " + ref + " from " + dir);
        File fDir = new File(dir);
        DataSource ds = FileManager.getInstance().getTableFor(fDir);
        Row row = ds.getFirst("$REF", new Long(ref));
        if (row == null) return false;
        String fn = (String) row.get("$FILE");
        // The row is removed only after the physical file is actually deleted, so a failed delete
        // leaves the table unchanged and returns false.
        if (new File(fDir, fn).delete()) {
            row.delete();
            ds.flush();
            FileRepository.getInstance().scheduleRebuild(fDir, ref, false);
            return true;
        }
        return false;
    }
    
    /** Deletes all revisions of the file with the given ref */
    public static boolean deleteFile(long ref, String dir) {
        return deleteFile(getFileNameFor(ref, dir), dir);
    }
    
    /** Deletes all revisions of the file with the given name */
    public static boolean deleteFile(String fileName, String dir) {
        logger.debug("Deleting file " + fileName + " from " + dir);
        File fDir = new File(dir);
        DataSource ds = FileManager.getInstance().getTableFor(fDir);
        boolean success = true;
        Iterator<Row> iter = ds.get("File", fileName);
        Row row;
        String fn;
        while (iter.hasNext()) {
            row = iter.next();
            fn = (String) row.get("$FILE");
            if (!(new File(fDir, fn)).delete())
                success = false;
            row.delete();
            FileRepository.getInstance().scheduleRebuild(fDir, row.getLong("$REF"), false);
        }
        ds.flush();
        return success;
    }
    
    /** Removes the specified revision from this directory and copies it to the recycle bin. */
    public static boolean recycleRevision(long ref, String dir) {
        // Each call creates a new recycle directory, so every recycled revision lands in its own
        // bin together with its origin record.
        File rd = FileManager.getInstance().createRecycleDirectory();
        logger.debug("Recycling revision ref " + ref + " from " + dir);
        boolean b = copyRevision(ref, dir, rd.getAbsolutePath(), true, true);
        // The origin is recorded after the copy, so that restoreRevision can map the bin back to
        // its directory below the document root.
        writeOriginalDir(rd, dir);
        return b;
    }
    
    /** Removes all revisions of the file from this directory and copies them to the recycle bin. */
    public static boolean recycleFile(long ref, String dir) {
        return recycleFile(ref, dir, FileManager.getInstance().createRecycleDirectory());
    }
    
    /** Removes all revisions of the file from this directory and copies them to the given recycle bin. */
    public static boolean recycleFile(long ref, String dir, File rd) {
        logger.debug("Recycling file ref " + ref + " from " + dir);
        boolean b = copyFile(ref, dir, rd.getAbsolutePath(), true, true);
        writeOriginalDir(rd, dir);
        return b;
    }
    
    /** Removes the directory including all files with their revisions and copies the complete
     *  directory tree into a new recycle bin directory. */
    public static boolean recycleDir(String dir) {
        return recycleDir(dir, FileManager.getInstance().createRecycleDirectory());
    }
    
    /** Removes the directory including all files with their revisions and copies the complete
     *  directory tree into the given recycle bin directory. */
    public static boolean recycleDir(String dir, File rd) {
        logger.debug("Recycling directory: " + dir);
        File fDir = new File(dir);
        
        boolean b = true;
        
        // Recurse
        File[] files = fDir.listFiles();
        // listFiles returns null if fDir is not a readable directory.
        for (int i = 0; i < files.length; i++)
            if (files[i].isDirectory() && !FileManager.getInstance().isSystemFile(files[i]))
                b = b && recycleDir(files[i].getAbsolutePath(), FileManager.getInstance().createRecycleDirectory());
        
        // Recycle all files in this dir
        DataSource ds = FileManager.getInstance().getTableFor(fDir);
        Iterator<Row> iter = ds.getAll();
        while (iter.hasNext()) {
            Row row = iter.next();
            // Each revision is moved with deleteSrc set, so the source table empties while it is
            // being iterated.
            b = b && copyRevision(row.getLong("$REF"), dir, rd.getAbsolutePath(), true, true); 
        }
        writeOriginalDir(rd, dir);
        // The directory itself is deleted only if every earlier step succeeded. Its table is
        // dropped from the manager in either case.
        b = b && deleteDir(fDir);
        FileManager.getInstance().removeTableFor(fDir);
        return b;
    }
    
    /** Restores the specified revision from the given recycle directory. */
    public static boolean restoreRevision(long ref, String rDir) {
        logger.debug("Restoring revision ref " + ref + " from " + rDir);
        File fRDir = new File(rDir);
        // Restoring depends on the origin file written at recycle time. The stored path is
        // resolved against the current document root.
        String dir = new File(FileManager.getInstance().getDocRoot(), readOriginalDir(fRDir)).getAbsolutePath();
        boolean b = copyRevision(ref, rDir, dir, false, true);
        // The bin is removed once its table has no rows and it has no non-system subdirectories.
        // Only the origin text file is left there at that point.
        if (isEmpty(fRDir))
            deleteDir(fRDir);
        return b;
    }
    
    /** Restores all revisions of the file from the given recycle directory. */
    public static boolean restoreFile(long ref, String rDir) {
        logger.debug("Restoring file ref " + ref + " from " + rDir);
        File fRDir = new File(rDir);
        String dir = new File(FileManager.getInstance().getDocRoot(), readOriginalDir(new File(rDir))).getAbsolutePath();
        boolean b = copyFile(ref, rDir, dir, false, true);
        if (isEmpty(fRDir))
            deleteDir(fRDir);
        return b;
    }
    
    /** Returns true if the given directory is empty.
     *  A directory is empty when there are no files and no subdirectories (except system directories) */
    public static boolean isEmpty(String dir) {
        return isEmpty(new File(dir));
    }
    
    /** Returns true if the given directory is empty.
     *  A directory is empty when there are no files and no subdirectories (except system directories) */
    public static boolean isEmpty(File fDir) {
        if (!fDir.isDirectory()) throw new IllegalArgumentException("Not a directory: "+fDir.getAbsolutePath());
        DataSource ds = FileManager.getInstance().getTableFor(fDir);
        boolean hasDirs = false;
        File[] list = fDir.listFiles();
        for (File f : list) if (f.isDirectory() && !FileManager.getInstance().isSystemFile(f)) hasDirs = true;
        return ds.size()==0 && !hasDirs;
    }
    
    /** Returns an iterator for unique file names in the specified directory */
    public static Iterator<String> listFileNames(File dir) {
        DataSource ds = FileManager.getInstance().getTableFor(dir);
        List<String> checked = new LinkedList<String>();
        Iterator<Row> iter = ds.getAll();
        Row row;
        String rfn;
        int idx = ds.getFieldIndex("File");
        while (iter.hasNext()) {
            row = iter.next();
            rfn = (String) row.get(idx);
            if (!checked.contains(rfn))
                checked.add(rfn);
        }
        return checked.listIterator();
    }
    
    /** Copies the specified revision and its version file to another directory. If an existing file
     *  with the same name is detected, the copy gets a unique name. Note that an existing
     *  file is only detected if its revision is identical to that of the source file. */
    public static boolean copyRevision(long ref, String srcDir, String destDir) {
        return copyRevision(ref, srcDir, destDir, false, false);
    }
    
    /** Copies the specified revision and its version file to another directory and let the caller decide
     *  about the behavior if an existing file with the same name is detected.
     * @param overwrite   [true] overwrites an existing file
     *                    [false] creates a unique file name if the file name already exists */
    public static boolean copyRevision(long ref, String srcDir, String destDir, boolean overwrite) {
        return copyRevision(ref, srcDir, destDir, overwrite, false);
    }
    
    /** Moves the specified revision and its version file to another directory and creates a unique
     *  file name if an existing file with the same name and revision is detected */
    public static boolean moveRevision(long ref, String srcDir, String destDir) {
        return copyRevision(ref, srcDir, destDir, false, true);
    }
    
    /** Moves the specified revision and its version file to another directory and let the caller decide
     *  about the behavior if an existing file with the same name is detected.
     * @param overwrite   [true] overwrites an existing file
     *                    [false] creates a unique file name if the file name already exists */
    public static boolean moveRevision(long ref, String srcDir, String destDir, boolean overwrite) {
        return copyRevision(ref, srcDir, destDir, overwrite, true);
    }
    
    /**
     * Core of all copy, move, recycle and restore operations on one revision. The order is fixed:
     * copy the physical file, append and flush the destination row, then delete the source file
     * and row. A failed copy therefore returns false before either table is touched, and the
     * source is never removed unless the copy succeeded.
     */
    private static boolean copyRevision(long ref, String srcDir, String destDir, boolean overwrite, boolean deleteSrc) {
        logger.debug("Copying revision ref " + ref + " from " + srcDir + " to " + destDir + "; mode overwrite="+overwrite+", deleteSrc="+deleteSrc);
        
        // Determine names and refs of files to copy and lookup properties of existing files in destination
        File fSrcDir = new File(srcDir);
        DataSource srcDS = FileManager.getInstance().getTableFor(fSrcDir);
        File fDestDir = new File(destDir);
        DataSource destDS = FileManager.getInstance().getTableFor(fDestDir);

        Row row = srcDS.getFirst("$REF", new Long(ref));
        if (row==null) {
            logger.debug("Could not find ref " + ref + " in source table");
            return false;
        }
        String srcName   = (String) row.get("File");
        String srcRealFileName = (String) row.get("$FILE");
        String destName  = srcName;
        
        // Check for existing file in destination directory
        if (destDS.getFirst("File", srcName) != null) {
            // In overwrite mode, only a destination revision with the same revision number is
            // removed, and only the first one found. Other revisions of the same name stay and
            // coexist with the copy.
            if (overwrite) {
                // Look for existing file with same revision
                int srcRev = ((Integer) row.get("Revision")).intValue();
                Iterator<Row> iter = destDS.get("File", srcName);
                Row r;
                while (iter.hasNext()) {
                    r = iter.next();
                    if (((Integer) r.get("Revision")).intValue() == srcRev) {
                        deleteRevision((Long) r.get("$REF"), destDir);
                        break;
                    }
                }
            } else {
                // Look for existing file with same revision
                int srcRev = row.getInteger("Revision");
                Iterator<Row> iter = destDS.get("File", srcName);
                Row r;
                while (iter.hasNext()) {
                    r = iter.next();
                    if (((Integer) r.get("Revision")).intValue() == srcRev) {
                        // Store under a unique name
                        destName = FileUtils.getUniqueFileName(srcName, destDS);
                        break;
                    }
                }
            }
        }
        
        // Copy the file
        File destFile = FileUtils.nativeCopyFile(new File(fSrcDir, srcRealFileName), fDestDir);
        if (destFile == null)
            return false;  // Error copying the file
        
        // Write the row...
        Object[] data = row.getData();
        // The copy always gets a fresh ref in the destination table, so refs held by callers for
        // the source are not valid there.
        long newRef = getNextRef(destDS);
        data[srcDS.getFieldIndex("$REF")] = newRef;
        data[srcDS.getFieldIndex("File")] = destName;
        data[srcDS.getFieldIndex("$FILE")] = destFile.getName();
        destDS.append(data);
        destDS.flush();
        // The full-text index of the destination is scheduled for rebuild only after the row is
        // flushed, so the rebuild can find the new ref.
        FileRepository.getInstance().scheduleRebuild(fDestDir, newRef, false);
        
        // ...Delete original if necessary
        if (deleteSrc) {
            // The result of the physical delete is not checked. The source row is removed even if
            // the file remains on disk.
            new File(fSrcDir, srcRealFileName).delete();
            FileRepository.getInstance().scheduleRebuild(fSrcDir, ref, false);
            row.delete();
            srcDS.flush();
        }
        
        // Success!
        return true;
    }
    
    /** Copies all revisions of the file including file names to another directory. If an existing file
     *  with the same name is detected, the copy gets a unique name. Note that
     *  an existing file is only detected if its revision is identical to that of the source file. */
    public static boolean copyFile(long ref, String srcDir, String destDir) {
        return copyFile(ref, srcDir, destDir, false, false);
    }
    
    /** Copies all revisions of the file including file names to another directory and let the caller
     *  decide about the behavior if an existing file with the same name is detected.
     * @param overwrite   [true] overwrites an existing file
     *                    [false] creates a unique file name if the file name already exists */
    public static boolean copyFile(long ref, String srcDir, String destDir, boolean overwrite) {
        return copyFile(ref, srcDir, destDir, overwrite, false);
    }
    
    /** Moves all revisions of the file including file names to another directory and creates a unique
     *  file name if an existing file with the same name and revision is detected */
    public static boolean moveFile(long ref, String srcDir, String destDir) {
        return copyFile(ref, srcDir, destDir, false, true);
    }
    
    /** Moves all revisions of the file including file names to another directory and let the caller
     *  decide about the behavior if an existing file with the same name is detected.
     * @param overwrite   [true] overwrites an existing file
     *                    [false] creates a unique file name if the file name already exists */
    public static boolean moveFile(long ref, String srcDir, String destDir, boolean overwrite) {
        return copyFile(ref, srcDir, destDir, overwrite, true);
    }
    
    /**
     * Copies each revision under the display name of the given ref, so one ref selects all
     * revisions of that file. The result is false if any single revision fails, but the remaining
     * revisions are still processed.
     */
    private static boolean copyFile(long ref, String srcDir, String destDir, boolean overwrite, boolean deleteSrc) {
        logger.debug("Copying file ref " + ref + " from " + srcDir + " to " + destDir + "; mode overwrite="+overwrite+", deleteSrc="+deleteSrc);
        
        // Determine name and refs of files to copy
        File fSrcDir = new File(srcDir);
        DataSource srcDS = FileManager.getInstance().getTableFor(fSrcDir);
        
        // A ref missing from the source table yields null here and ends the operation before
        // anything is copied.
        String srcName = (String) srcDS.lookup("$REF", new Long(ref), "File");
        if (srcName==null) {
            logger.debug("Could not find ref " + ref + " in source table");
            return false;
        }
        
        // Copy all revisions
        boolean b = true;
        Iterator<Row> iter = srcDS.get("File", srcName);
        while (iter.hasNext()) {
            Row row = iter.next();
            // With deleteSrc set, each call removes its row from srcDS while the iterator from
            // srcDS.get is still in use.
            if (!copyRevision(((Long) row.get("$REF")).longValue(), srcDir, destDir, overwrite, deleteSrc)) b = false;
        }
        
        return b;
    }
    
    /** Adds a new file to a directory and creates the appropriate entries in the
     *  index table. A display name has to be given explicitly. */
    public static long addFile(File file, String displayName, String author, String comment) {
        
        // A file without a parent directory cannot be assigned to a table, so -1 is returned and
        // nothing is written.
        if (file.getParent()==null) return -1;
        File dir = new File(file.getParent());
        
        DataSource ds = FileManager.getInstance().getTableFor(dir);
        // The row is sized from FileManager.FIELDS. Fields not set below stay null.
        Object[] data = new Object[FileManager.FIELDS.length];
        Long ref = new Long(getNextRef(ds));
        data[ds.getFieldIndex("$REF")] = ref;
        data[ds.getFieldIndex("File")] = displayName; 
        data[ds.getFieldIndex("$FILE")] = file.getName();
        data[ds.getFieldIndex("Date")] = new Long(System.currentTimeMillis());
        data[ds.getFieldIndex("Author")] = author;
        data[ds.getFieldIndex("Comment")] = comment;
        // The revision continues the sequence of this display name. The first upload of a name
        // gets 0.
        data[ds.getFieldIndex("Revision")] = new Integer(getNextRev(ds, displayName));
        ds.append(data);
        ds.flush();
        return ref.longValue();
    }
    
    /** Adds a new file to a directory and creates the appropriate entries in the
     *  index table. */
    public static long addFile(File file, String author) {
        return addFile(file, file.getName(), author, "");
    }
    
    /** Adds a file with custom author and comment to the directory including updates of index table and full-text index. */
    public static long registerFile(File file, String displayName, String author, String comment) {
        // The row is written first so that the ref exists before the index rebuild and the inbox
        // entry refer to it.
        long ref = addFile(file, displayName, author, comment);

        FileRepository.getInstance().scheduleRebuild(new File(file.getParent()), ref, false);
        FileManager.getInstance().addToInbox(ref, file.getParentFile());
        
        return ref;
    }
    
    /** Adds a file to the directory including updates of index table and full-text index. */
    public static long registerFile(File file, String author) {
        return registerFile(file, file.getName(), author, "");
    }
    
    /** Returns the next unused reference number of a directory table */
    public static long getNextRef(DataSource ds) {
        long max = -1;
        long ref;
        Iterator<Row> iter = ds.getAll();
        Row row;
        while (iter.hasNext()) {
            row = iter.next();
            ref = ((Long) row.get("$REF")).longValue();
            if (ref>max) max = ref;
        }
        return max+1;
    }
    
    /** Returns the next unused revision number for a given file name of a directory table */
    public static int getNextRev(DataSource ds, String name) {
        int max = -1, rev;
        Iterator<Row> iter = ds.get("File", name);
        Row row;
        while (iter.hasNext()) {
            row = iter.next();
            rev = ((Integer) row.get("Revision")).intValue();
            if (rev>max) max = rev;
        }
        return max+1;
    }
    
    /** Makes file names in a directory unique by adding "(1)", "(2)", "(3)" etc. before the last
     *  point in the file name. If there is no point, the sequence is simply appended to the name. */    
    public static String getUniqueFileName(String fn, DataSource ds) {
        String name = fn;
        int i = 0, idx;
        while (ds.getFirst("File", name) != null) {
            idx = fn.lastIndexOf('.');
            if (idx < 0) idx = fn.length();
            name = fn.substring(0, idx) + "(" + (++i) + ")" + fn.substring(idx, fn.length());                   
        }
        return name;
    }
    
    /** Makes a file name in a File directory unique by adding "(1)", "(2)", "(3)" etc. before the last
     *  point in the file name. If there is no point, the sequence is simply appended to the name. */ 
    public static File getUniqueFileName(String fn, File fDir) {
        File newFile = new File(fDir, fn);
        int i = 0, idx;
        while (newFile != null && newFile.exists()) {
            idx = fn.lastIndexOf('.');
            if (idx < 0) idx = fn.length();
            newFile = new File(fDir, fn.substring(0, idx) + "(" + (++i) + ")" + fn.substring(idx, fn.length()));                   
        }
        return newFile;
    }
    
    /** Writes a specified directory as the original directory of a recycle bin therefore enabling
     *  restoration of deleted revisions.
     *  @param srcDir   the original directory; it is stored relative to the DMS root */
    public static boolean writeOriginalDir(File recycleDir, String srcDir) {
        PrintWriter out = null;
        try {
            // The fixed name "!ORIGINAL_DIR!.txt" must match readOriginalDir.
            File file = new File(recycleDir, "!ORIGINAL_DIR!.txt");
            out = new PrintWriter(file, "UTF-8");
        } catch (FileNotFoundException fnfe) {
            return false;
        } catch (UnsupportedEncodingException uee) {
            throw new IllegalStateException("encoding UTF-8 not supported", uee);
        }
        // Stored relative to the document root, for example "/a/b" for the directory docroot/a/b.
        out.println(getRelativeDir(FileManager.getInstance().getDocRoot(), new File(srcDir)));
        out.close();
        return true;
    }
    
    /** Returns the original directory of a recycle bin. The result is a relative path to the DMS root. */
    public static String readOriginalDir(File recycleDir) {
        BufferedReader reader = null;
        try {
            File file = new File(recycleDir, "!ORIGINAL_DIR!.txt");
            reader = new BufferedReader(new FileReader(file));
        } catch (FileNotFoundException fnfe) {
            logger.error("Could not open file !ORIGINAL_DIR!.txt in directory: " + recycleDir.getAbsolutePath(), fnfe);
            return null;
        }
        try {
            String s = reader.readLine();
            reader.close();
            return s;
        } catch (IOException ioe) {
            logger.error("Could not read file !ORIGINAL_DIR!.txt in directory: " + recycleDir.getAbsolutePath(), ioe);
            return null;
        }
    }
    
    /** Writes file names to the given index table by reading the files of a given directory.
     *  The files themselves are not touched at all. This function is used to initialize the index
     *  after the document repository has been added to the file system of the server. */
    public static boolean indexDirectoryTable(File dir, DataSource ds) throws IOException {
        if (!dir.exists()) return false;
        String user;
        // Without a request context, rows are attributed to "admin".
        if (DMSUtils.getContext()==null)
            user = "admin";
        else
            user = DMSUtils.getUser();
        File[] files = dir.listFiles();
        for (int i = 0; i < files.length; i++) {
            if (FileManager.getInstance().isSystemFile(files[i]) || files[i].isDirectory()) continue;
            // The values are positional and must follow the table's field order. The ref is the
            // loop index, so skipped system files and subdirectories leave gaps in the refs. Every
            // file starts at revision 0, with its name used as both display and physical name.
            ds.append(new Object[]{new Long(i), files[i].getName(), new Integer(0), System.currentTimeMillis(), user, "", files[i].getName()});
        }
        ds.flush();
        return true;
    }

    /** Copies complete directory including file system contents and table of contents */
    public static boolean copyDir(File srcDir, File destDir) {
        boolean b = nativeCopyDir(srcDir, destDir);
        FileRepository.getInstance().scheduleRebuild(destDir, -1, true);
        return b;
    }
    
    /** Moves complete directory including file system contents and table of contents */
    public static boolean moveDir(File srcDir, File destDir) {
        boolean b = nativeCopyDir(srcDir, destDir);
        FileRepository.getInstance().scheduleRebuild(srcDir, -1, true);
        FileRepository.getInstance().scheduleRebuild(destDir, -1, true);
        // The source is deleted only if the whole copy succeeded. Both full-text indexes are
        // scheduled for rebuild either way.
        return b
                && deleteDir(srcDir);
    }

    /** Copies the complete native content of a file system directory into a subdirectory of destDir
     *  without any parsing or updating of index tables */
    private static boolean nativeCopyDir(File srcDir, File destDir) {
        logger.debug("Native copy of directory " + srcDir.getAbsolutePath() + " to " + destDir.getAbsolutePath());
        if (!srcDir.isDirectory()) return false;
        File[] files = srcDir.listFiles();
        // A null listing returns true before any destination directory is created.
        if (files==null) return true;
        File destSubDir = new File(destDir, srcDir.getName());
        if (!destSubDir.exists() && !destSubDir.mkdirs()) return false;
        long lastModified = srcDir.lastModified();
        boolean b = true;
        for (int i = 0; i < files.length; i++) {
            if (files[i].isDirectory()) {
                if (!nativeCopyDir(files[i], destSubDir))
                    b = false;
            } else {
                if (nativeCopyFile(files[i], destSubDir) == null)
                    b = false;
            }
        }
        // The timestamp is restored after all children are written, because adding them changes
        // the directory's modification time.
        destSubDir.setLastModified(lastModified);
        return b;
    }
    
    /** Copies a single file to another directory, choosing a unique name ("(1)", "(2)", ... before the
     *  extension) if an existing file with the same name is found in the target directory.
     *  Attention: The copy goes directly to the file system without use of the DataSource and the index table! */
    private static File nativeCopyFile(File srcFile, File destDir) {
        logger.debug("Native copy of file " + srcFile.getAbsolutePath() + " to " + destDir.getAbsolutePath());
        File destFile = getUniqueFileName(srcFile.getName(), destDir);
        try {
            org.apache.commons.io.FileUtils.copyFile(srcFile, destFile);
            return destFile;
        } catch (IOException ioe) {
            logger.debug("Could not copy " + srcFile.getAbsolutePath() + " to " + destDir.getAbsolutePath() + "; " + ioe);
            return null;  // Error!
        } catch (NullPointerException npe) {
            logger.debug("Could not copy files due to null parameters");
            return null;
        }
    }
    
    /** Replaces all unwanted characters in a file name with "_" */
    public static String normalizeFileName(String name) {
        name = name.trim();
        // A trailing dot is kept readable by a suffix: "name." becomes "name.---". Backslash,
        // slash, < > : " | ? * each become "_".
        if (name.endsWith(".")) name += "---";
        return name.replaceAll("[\\\\/<>:\"\\|\\?\\*]", "_");
    }
    
    /** Verifies if a file name is valid and contains no reserved characters */
    public static boolean isValidFileName(String name) {
        // Rejects the same reserved characters, a leading space, and a trailing space or dot.
        return !name.matches("(.*[\\\\/<>:\"\\|\\?\\*].*)|( .*)|(.*[ \\.])");
    }
    
    /** Formats a directory name: Replaces backslashes by slashes, removes duplicate slashes and removes the trailing slash */
    public static String formatDirectory(String dir) {
        if (dir==null || dir.isEmpty()) return dir;
        dir = dir.replace('\\', '/');
        dir = dir.replaceAll("/+$", "");
        dir = "/" + dir; // Make sure every pathname starts with a single slash '/'
        dir = dir.replaceAll("/+", "/");
        return dir;
    }
    
    /** Removes all files and subdirectories and deletes the directory itself.
     *  Note that a return value of false does not necessarily mean that a directory or its contents could
     *  not be deleted but the deletion may not have been performed completely! */
    public static boolean deleteDir(File dir) {

        if (!dir.isDirectory()) throw new IllegalArgumentException("Not a directory: "+dir.getAbsolutePath());
        // The garbage collector is requested before deleting, so that finalized streams release
        // their file handles.
        System.gc(); // Release file handles of unreferenced streams

        boolean b = deleteInDir(dir) && dir.delete();
        // The table is dropped from the manager even when the deletion failed.
        FileManager.getInstance().removeTableFor(dir);
        if (b)
            logger.debug("Deleted directory: " + dir.getAbsolutePath());
        else
            logger.warn("Failed deleting directory: " + dir.getAbsolutePath());
        return b;
    }

    /** Removes all files and subdirectories in a directory without deleting the directory itself.
     *  Note that a return value of false does not necessarily mean that a subdirectory or file could
     *  not be deleted but the deletion may not have been performed completely! */
    public static boolean deleteInDir(File dir) {

        File[] files = dir.listFiles();
        boolean b = true;

        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                // Delete subdirectories recursively
                if (files[i].isDirectory() && !deleteDir(files[i]))
                    b = false;
                // Try also to delete if the recursive call fails...
                if (files[i].exists() && !files[i].delete())
                    b = false;
            }
            if (b)
                logger.debug("Deleted all files in directory: " + dir.getAbsolutePath());
            else
                logger.warn("Failed deleting all files in directory: " + dir.getAbsolutePath());
        }

        return b;
    }

    /** Returns the whole size of all files in a directory
     *  including the sizes of all subdirectories */
    public static long getSize(File f) {
        // A missing path counts as 0 bytes. Directories are summed recursively.
        if (!f.exists())
            return 0;
        else if (f.isFile())
            return f.length();
        else {
            long size = 0;
            File[] files = f.listFiles();
            for (int i = 0; i < files.length; i++)
                size += getSize(new File(f, files[i].getName()));
            return size;
        }
    }
    
    /** Writes all files of a directory to a zip output stream with prefix from the directory's root.
     *  
     *  @param dir      the directory whose contents should be backed up
     *  @param out      the zip output stream
     *  @param recurse  indicates recursive mode
     *  @return         the number of zipped files */
    public static int zipDir(File dir, ZipOutputStream out, boolean recurse) {
        return zipDir(dir, out, recurse, dir);
    }
    
    /** Writes all files of a directory to a zip output stream with prefix from the given dir.
     * Used for recursion, if the root is not the dir.
     *  
     *  @param dir      the directory whose contents should be backed up
     *  @param out      the zip output stream
     *  @param recurse  indicates recursive mode
     *  @param base     root of the stored directory
     *  @return         the number of zipped files */
    public static int zipDir(File dir, ZipOutputStream out, boolean recurse, File base) {
        int nFiles = 0;
        File[] files = dir.listFiles();
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                // Without recurse, subdirectories fall into this branch and zipFile fails on them,
                // returning -1, so they are not counted.
                if (files[i].isDirectory() && recurse)
                    nFiles += zipDir(files[i], out, true, base);
                else {
                    // Entry names are relative to base, with leading separators stripped. For base
                    // /r and file /r/a/x.txt, the entry is "a/x.txt".
                    String fileName = getRelativeDir(base, dir) + File.separator + files[i].getName();
                    while (fileName.startsWith(File.separator))
                        fileName = fileName.substring(1);
                    if (fileName.length() == 0) continue;
                    if (zipFile(files[i], out, fileName) >= 0)
                        nFiles++;
                }
            }
        }
        return nFiles;
    }
    
    /**
     * Writes one file to a zip output stream.
     * 
     * @param f     the file to be zipped
     * @param out   the zip output stream
     * @return      number of bytes written to zip stream or -1 on error
     */
    public static long zipFile(File f, ZipOutputStream out) {
        return zipFile(f, out, f.getAbsolutePath());
    }
    
    /**
     * Writes one file to a zip file with specified name.
     * 
     * @param f     the file to be zipped
     * @param out   the zip output stream
     * @param fileName  the name of the file in the zip file
     * @return      number of bytes written to zip stream or -1 on error
     */
    public static long zipFile(File f, ZipOutputStream out, String fileName) {
        byte[] buf = new byte[1024];

        try {
            FileInputStream in = new FileInputStream(f);
            ZipEntry entry = new ZipEntry(fileName);
            entry.setTime(f.lastModified());
            out.putNextEntry(entry);
            int len;
            while ((len = in.read(buf)) > 0)
                out.write(buf, 0, len);
            out.closeEntry();
            in.close();
        } catch (IOException e) {
            return -1;
        }
        // Returns the file length on disk, not a count of the bytes that were streamed.
        return f.length();
    }

    /**
     * Moves the file to the target directory. If target already exists,
     * the file name is prefixed with a timestamp.
     * 
     * @param file
     * @param dir
     * @return the new file moved to the target directory or null on error
     */
    public static File moveFile(File file, File dir) {
        dir.mkdirs();
        File newFile = new File(dir.getAbsolutePath() + File.separator + file.getName());
        // A clash gets a millisecond-timestamp prefix, for example "1700000000000_a.txt". The loop
        // retries until a free name appears.
        while (newFile != null && newFile.exists()) {
            newFile = new File(
                dir.getAbsolutePath() + File.separator
                + System.currentTimeMillis() + "_" + file.getName());
        }
        return file.renameTo(newFile) ? newFile : null;
    }
    
    /** Returns the path of a directory, relative to a parent directory, or null if it is not below it */
    public static String getRelativeDir(File parentDir, File dir) {
        String parentPath = parentDir.getAbsolutePath();
        String path = dir.getAbsolutePath();
        if (path.startsWith(parentPath)) {
            path = path.substring(parentPath.length());
            if (path.isEmpty()) path = "/"; // If both directories are equal
            return formatDirectory(path);
        } else
            return null;
    }
    
    /**
     * A selection of folders and files
     */
    public static class Selection {
        private static final int START = 0;
        private static final int DIR = 1;
        private static final int FILE = 2;
        private final List<String> dirs = new LinkedList<String>();
        private final List<String> files = new LinkedList<String>();

        /**
         * Creates an object of this class out of its string representation, in which
         * each directory is preceded by '*' and each file is preceded by ':'.
         * 
         * @param sel the string representation of the selection
         */
        public Selection(String sel) {
            StringBuilder sb = new StringBuilder(sel.length());
            int state = START;
            for (int i = 0; i < sel.length(); i++) {
                char ch = sel.charAt(i);
                if (ch == '*') {
                    if (state == DIR)
                        dirs.add(sb.toString());
                    else if (state == FILE)
                        files.add(sb.toString());
                    if (state != START)
                        sb = new StringBuilder(sel.length());
                    state = DIR;
                } else if (ch == ':') {
                    if (state == DIR)
                        dirs.add(sb.toString());
                    else if (state == FILE)
                        files.add(sb.toString());
                    if (state != START)
                        sb = new StringBuilder(sel.length());
                    state = FILE;
                } else {
                    sb.append(ch);
                    // The last name has no following marker, so it is flushed at the final
                    // character.
                    if (i == sel.length() - 1) {
                        if (state == DIR)
                            dirs.add(sb.toString());
                        else if (state == FILE)
                            files.add(sb.toString());
                    }
                }
            }
        }

        /**
         * 
         * @return The list of selected directories.
         */
        public List<String> getDirs() {
            // Returns the live internal list, not a copy.
            return dirs;
        }

        /**
         * 
         * @return The list of selected files.
         */
        public List<String> getFiles() {
            return files;
        }
    }
    
}
