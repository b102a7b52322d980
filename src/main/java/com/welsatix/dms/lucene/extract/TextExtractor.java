/*
 * Returns the whole stream as one string, decoded with the platform default charset.
 */
package com.welsatix.dms.lucene.extract;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

public class TextExtractor implements Extractor {

	@Override
	public String extractText(InputStream source) throws IOException {
		return IOUtils.toString(source);
	}

}
