/*
 * Common contract that turns a document stream into its plain text.
 */
package com.welsatix.dms.lucene.extract;

import java.io.IOException;
import java.io.InputStream;

public interface Extractor {
	String extractText(InputStream source) throws IOException;
}
