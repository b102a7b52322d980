/*
 * Extracts the text of a PDF stream with PDFBox's text stripper.
 */
package com.welsatix.dms.lucene.extract;

import java.io.IOException;
import java.io.InputStream;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.util.PDFTextStripper;

public class PDFExtractor implements Extractor {

	@Override
	public String extractText(InputStream source) throws IOException {
		// The document is closed in the finally block whether stripping succeeds or throws.
		PDDocument doc = PDDocument.load(source);
		try {
			PDFTextStripper stripper = new PDFTextStripper();
			return stripper.getText(doc);
		} finally {
			doc.close();
		}
	}

}
