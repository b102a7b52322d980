/*
 * Exercises the Lucene file index over the configured document root. Files are written into
 * folders and registered or added through FileUtils, but they become searchable by content only
 * after FileRepository.runPeriodically or rebuildFully has run. setUp sets the full rebuild time
 * to the current minute. The cleanup test then sets the repository's private rebuild fields by
 * reflection, so that a single periodic run takes the full rebuild path. All tests share the
 * singleton repository and one root, so each works in its own folder.
 */
package com.welsatix.dms.lucene;

import static org.junit.Assert.*;

import com.welsatix.dms.Configuration;
import com.welsatix.dms.DMSUtils;
import com.welsatix.dms.FileManager;
import com.welsatix.dms.FileUtils;
import com.welsatix.dms.TestRoots;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.edit.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.joda.time.DateTime;
import org.junit.BeforeClass;
import org.junit.Test;

public class FileRepositoryTest {
	private static File root;
	private static File docs;

	@BeforeClass
	public static void setUp() throws Exception {
		root = TestRoots.create();
		docs = new File(Configuration.getInstance().getDocRoot());
		// The rebuild time is given as the current "HH:mm", for example "14:05".
		Configuration.getInstance().setFullIndexRebuildTime(DateTime.now().toString("HH:mm"));
	}

	private static File write(String dir, String name, String text) throws IOException {
		File file = new File(docs, dir + "/" + name);
		// Files.write does not create parent folders, so the folder must exist before the write;
		// the helper relies on getTableFor to prepare it.
		FileManager.getInstance().getTableFor(file.getParentFile());
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	/**
	 * dir is relative to the doc root, such as "/reg". The word is matched against the content
	 * field, and the result is true when at least one hit is counted.
	 */
	private static boolean found(String dir, String word) throws IOException {
		LuceneQuery query = FileRepository.getInstance().getQuery(dir);
		query.addText(word, FileRepository.FIELD_CONTENT);
		return FileRepository.getInstance().count(query) > 0;
	}

	@Test
	public void registeredFilesAreFoundByContent() throws Exception {
		File txt = write("reg", "notes.txt", "the zebra crossing");

		File pdf = new File(txt.getParentFile(), "report.pdf");
		// Builds a one-page PDF with real text drawn at (50, 700) in Helvetica 12, so that there
		// is text to extract.
		PDDocument pdfDoc = new PDDocument();
		PDPage page = new PDPage();
		pdfDoc.addPage(page);
		PDPageContentStream stream = new PDPageContentStream(pdfDoc, page);
		stream.beginText();
		stream.setFont(PDType1Font.HELVETICA, 12);
		stream.moveTextPositionByAmount(50, 700);
		stream.drawString("pelican budget");
		stream.endText();
		stream.close();
		pdfDoc.save(pdf.getPath());
		pdfDoc.close();

		File docx = new File(txt.getParentFile(), "memo.docx");
		// A minimal .docx with a single paragraph and one run.
		XWPFDocument word = new XWPFDocument();
		word.createParagraph().createRun().setText("walrus agenda");
		FileOutputStream out = new FileOutputStream(docx);
		word.write(out);
		out.close();

		FileUtils.registerFile(txt, "tester");
		FileUtils.registerFile(pdf, "tester");
		FileUtils.registerFile(docx, "tester");
		// Registering alone does not index anything: the word stays unfound until the next
		// periodic run.
		assertFalse(found("/reg", "zebra"));

		FileRepository.getInstance().runPeriodically();
		assertTrue(found("/reg", "zebra"));
		assertTrue(found("/reg", "pelican"));
		assertTrue(found("/reg", "walrus"));
		assertFalse(found("/reg", "giraffe"));

		String dir = txt.getParent();
		// Deleting report.pdf's revision, looked up by its ref0, and deleting notes.txt both take
		// effect in the index after the next run. memo.docx is untouched and stays searchable.
		assertTrue(FileUtils.deleteRevision(FileUtils.getRowFor("report.pdf", dir).getLong(FileManager.FIELD_REF0), dir));
		assertTrue(FileUtils.deleteFile("notes.txt", dir));
		FileRepository.getInstance().runPeriodically();
		assertFalse(found("/reg", "zebra"));
		assertFalse(found("/reg", "pelican"));
		assertTrue(found("/reg", "walrus"));
	}

	@Test
	public void movedFileIsFoundInNewFolderOnly() throws Exception {
		File file = write("mv/a", "plan.txt", "octopus schedule");
		long ref = FileUtils.registerFile(file, "tester");
		FileRepository.getInstance().runPeriodically();
		assertTrue(found("/mv/a", "octopus"));

		// The file is moved by its reference. After a run it is found under /mv/b and under the
		// parent /mv, which shows that a folder query also covers its subfolders, and it is no
		// longer found under /mv/a.
		assertTrue(FileUtils.moveFile(ref, new File(docs, "mv/a").getPath(), new File(docs, "mv/b").getPath()));
		FileRepository.getInstance().runPeriodically();
		assertFalse(found("/mv/a", "octopus"));
		assertTrue(found("/mv/b", "octopus"));
		assertTrue(found("/mv", "octopus"));

		String dir = new File(docs, "mv/b").getPath();
		// The recycled file leaves the index and stays out even after a full rebuild.
		assertTrue(FileUtils.recycleFile(FileUtils.getRowFor("plan.txt", dir).getLong(FileManager.FIELD_REF0), dir));
		FileRepository.getInstance().runPeriodically();
		assertFalse(found("/", "octopus"));
		FileRepository.getInstance().rebuildFully();
		assertFalse(found("/", "octopus"));
	}

	@Test
	public void rebuildFullyIndexesUnscheduledFiles() throws Exception {
		File registered = write("full", "seen.txt", "heron");
		FileUtils.registerFile(registered, "tester");
		FileRepository.getInstance().runPeriodically();
		// addFile into a subfolder without a periodic run is not indexed; only rebuildFully picks
		// it up, and found("/full") then reaches the subfolder.
		File added = write("full/sub", "unseen.txt", "kestrel");
		FileUtils.addFile(added, "tester");
		assertFalse(found("/full", "kestrel"));

		FileRepository.getInstance().rebuildFully();
		assertTrue(found("/full", "kestrel"));
		assertTrue(found("/full", "heron"));
	}

	@Test
	public void nightlyCleanupDeletesStrayFilesRegistersNewFoldersAndKeepsTheBin() throws Exception {
		// Setup for the cleanup run. kept is registered, binned is registered and then recycled,
		// stray is unregistered and an hour old, recent is unregistered and 41 seconds old, and
		// fresh sits in a new folder with no table. Afterwards only stray is expected to be gone,
		// and fresh is expected to be registered and indexed.
		File kept = write("clean", "kept.txt", "kept");
		FileUtils.registerFile(kept, "tester");
		File binned = write("clean", "binned.txt", "binned");
		assertTrue(FileUtils.recycleFile(FileUtils.registerFile(binned, "tester"), kept.getParent()));
		File stray = write("clean", "stray.txt", "stray");
		File recent = write("clean", "recent.txt", "recent");
		long old = System.currentTimeMillis() - 3600000;
		kept.setLastModified(old);
		stray.setLastModified(old);
		recent.setLastModified(System.currentTimeMillis() - 41000);
		File fresh = new File(docs, "fresh/new.txt");
		fresh.getParentFile().mkdirs();
		Files.write(fresh.toPath(), "cormorant".getBytes(StandardCharsets.UTF_8));

		FileRepository repository = FileRepository.getInstance();
		DateTime now = DateTime.now();
		// Near the end of a minute, the test waits 3 seconds so that the minute written below
		// still matches during the run. At 10:15:58, for example, it resumes at 10:16:01.
		if (now.getSecondOfMinute() > 57) {
			Thread.sleep(3000);
			now = DateTime.now();
		}
		// the configured minute may have passed since the repository was made
		setField(repository, "rebuildTime", DMSUtils.parseTime(now.toString("HH:mm")));
		// The last rebuild is set two minutes before now, so it falls before the chosen rebuild
		// minute.
		setField(repository, "lastFullRebuildTimestamp", now.getMillis() - 120000);
		repository.runPeriodically();

		assertFalse(stray.exists());
		assertTrue(kept.exists());
		assertTrue(recent.exists());
		assertTrue(fresh.exists());
		assertTrue(found("/fresh", "cormorant"));
		File table = new File(fresh.getParentFile(), "!TABLE!.txt");
		assertTrue(table.exists());
		assertTrue(new String(Files.readAllBytes(table.toPath()), StandardCharsets.UTF_8).contains("new.txt"));
		// Each folder in the recycle bin is checked for binned.txt, and entry 0 is restored.
		// binned.txt reappearing in the clean folder shows that the bin survived the cleanup.
		for (File bin : FileManager.getInstance().getRecycleBin().listFiles()) {
			if (new File(bin, "binned.txt").exists()) {
				assertTrue(FileUtils.restoreFile(0, bin.getPath()));
			}
		}
		assertTrue(binned.exists());
	}

	private static void setField(Object target, String name, Object value) throws Exception {
		// Only fields declared on the runtime class are found; a renamed field throws
		// NoSuchFieldException.
		Field field = target.getClass().getDeclaredField(name);
		field.setAccessible(true);
		field.set(target, value);
	}
}
