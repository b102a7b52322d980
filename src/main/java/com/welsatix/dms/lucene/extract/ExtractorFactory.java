/*
 * Chooses a text extractor from a file's extension and returns null when the type is not
 * supported.
 */
package com.welsatix.dms.lucene.extract;

import java.io.File;

import org.apache.commons.io.FilenameUtils;

public class ExtractorFactory {

	/**
	 * The extension is lower-cased first, so "Report.DOCX" gives "docx" and a WordExtractor in its
	 * package mode. Unknown or missing extensions fall through to null.
	 */
	public static Extractor createExtractor(File file) {
		String extension = FilenameUtils.getExtension(file.getName());
		if (extension == null) {
			return null;
		}
		extension = extension.toLowerCase();
		if (extension.equals("txt") || extension.equals("csv")) {
			return new TextExtractor();
		} else if (extension.equals("pdf")) {
			return new PDFExtractor();
		} else if (extension.equals("doc") || extension.equals("docx")) {
			return new WordExtractor(extension.equals("docx"));
		} else if (extension.equals("xls") || extension.equals("xlsx")) {
			return new ExcelExtractor(extension.equals("xlsx"));
		} else if (extension.equals("ppt") || extension.equals("pptx")) {
			return new PowerPointExtractor(extension.equals("pptx"));
		}
		return null;
	}
	
}
