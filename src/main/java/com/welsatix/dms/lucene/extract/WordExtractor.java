/*
 * Extracts the text of a word-processing stream. With office2007plus set it uses XWPF on an opened
 * package; otherwise it uses HWPF on the raw stream.
 */
package com.welsatix.dms.lucene.extract;

import java.io.IOException;
import java.io.InputStream;

import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.openxml4j.exceptions.OpenXML4JException;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.xwpf.extractor.XWPFWordExtractor;
import org.apache.xmlbeans.XmlException;

public class WordExtractor implements Extractor {

	private boolean office2007plus;
	
	public WordExtractor(boolean office2007plus) {
		this.office2007plus = office2007plus;
	}
	
	@Override
	public String extractText(InputStream source) throws IOException {
		// Opening and reading both sit inside the try, so a package-format exception from either
		// one is rethrown as IOException.
		if (office2007plus) {
			try {
				XWPFWordExtractor wordExtractor = new XWPFWordExtractor(OPCPackage.open(source));
				return wordExtractor.getText();
			} catch (InvalidFormatException e) {
				throw new IOException(e);
			} catch (XmlException e) {
				throw new IOException(e);
			} catch (OpenXML4JException e) {
				throw new IOException(e);
			}
		} else {
			// This branch hands the stream straight to the HWPF extractor without first building a
			// POIFSFileSystem, unlike the Excel and PowerPoint extractors.
			org.apache.poi.hwpf.extractor.WordExtractor wordExtractor = new org.apache.poi.hwpf.extractor.WordExtractor(source);
			return wordExtractor.getText();
		}
	}

}
