/*
 * Extracts the plain text of a spreadsheet stream. With office2007plus set it reads the XML-based
 * package format through XSSF; otherwise it reads the older binary format through HSSF on a POIFS
 * file system.
 */
package com.welsatix.dms.lucene.extract;

import java.io.IOException;
import java.io.InputStream;

import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.openxml4j.exceptions.OpenXML4JException;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.apache.poi.xssf.extractor.XSSFExcelExtractor;
import org.apache.xmlbeans.XmlException;

public class ExcelExtractor implements Extractor {

	private boolean office2007plus;
	
	public ExcelExtractor(boolean office2007plus) {
		this.office2007plus = office2007plus;
	}
	
	@Override
	public String extractText(InputStream source) throws IOException {
		// The package-format exceptions thrown while opening are wrapped in IOException, so
		// callers only ever handle IOException.
		if (office2007plus) {
			XSSFExcelExtractor extractor = null;
			try {
				extractor = new XSSFExcelExtractor(OPCPackage.open(source));
			} catch (InvalidFormatException e) {
				throw new IOException(e);
			} catch (XmlException e) {
				throw new IOException(e);
			} catch (OpenXML4JException e) {
				throw new IOException(e);
			}
			// The finally block closes the extractor even when getText throws.
			try {
				return extractor.getText();
			} finally {
				extractor.close();
			}
		} else {
			POIFSFileSystem fs = new POIFSFileSystem(source);
			org.apache.poi.hssf.extractor.ExcelExtractor excelExtractor = new org.apache.poi.hssf.extractor.ExcelExtractor(fs);
			return excelExtractor.getText();
		}
	}

}
