/*
 * Extracts the text of a presentation stream. With office2007plus set it uses XSLF on an opened
 * package; otherwise it uses HSLF on a POIFS file system built from the stream.
 */
package com.welsatix.dms.lucene.extract;

import java.io.IOException;
import java.io.InputStream;

import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.openxml4j.exceptions.OpenXML4JException;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.apache.poi.xslf.extractor.XSLFPowerPointExtractor;
import org.apache.xmlbeans.XmlException;

public class PowerPointExtractor implements Extractor {

	private boolean office2007plus;
	
	public PowerPointExtractor(boolean office2007plus) {
		this.office2007plus = office2007plus;
	}
	
	@Override
	public String extractText(InputStream source) throws IOException {
		// Exceptions specific to the package format, thrown while opening, are rethrown as
		// IOException to match the Extractor contract.
		if (office2007plus) {
			XSLFPowerPointExtractor powerPointExtractor = null;
			try {
				powerPointExtractor = new XSLFPowerPointExtractor(OPCPackage.open(source));
			} catch (InvalidFormatException e) {
				throw new IOException(e);
			} catch (XmlException e) {
				throw new IOException(e);
			} catch (OpenXML4JException e) {
				throw new IOException(e);
			}
			return powerPointExtractor.getText();
		} else {
			// The binary branch wraps the stream in a POIFSFileSystem before handing it to the
			// HSLF extractor.
			POIFSFileSystem fs = new POIFSFileSystem(source);
			org.apache.poi.hslf.extractor.PowerPointExtractor powerPointExtractor = new org.apache.poi.hslf.extractor.PowerPointExtractor(fs);
			return powerPointExtractor.getText();
		}
	}

}
