/*
 * Drives the multipart upload path end to end with a mocked servlet request. A hand-built form
 * body is parsed by Upload.getMultipartRequest into a temporary upload folder. Upload.process then
 * handles one named file slot at a time against a target folder, and Record.fromParameters reads
 * the plain fields from the same parsed request. Every part must be framed with the shared
 * boundary, because the mocked Content-Type advertises that same boundary to the parser.
 */
package com.welsatix.dms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.welsatix.commons.db2.Record;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.FileUtils;
import org.junit.BeforeClass;
import org.junit.Test;

public class UploadTest {
	/**
	 * Each part opens with "--" plus this value, and the body ends with "--" plus this value plus
	 * "--".
	 */
	private static final String BOUNDARY = "----boundary";
	private static File root;

	@BeforeClass
	public static void setUp() throws Exception {
		root = TestRoots.create();
	}

	private static String field(String name, String value) {
		// Builds one text part: the delimiter line, the disposition header, a blank line, then the
		// value and CRLF. The next part or the closing delimiter follows directly.
		return "--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + name + "\"\r\n\r\n" + value + "\r\n";
	}

	private static HttpServletRequest multipart(String body) throws IOException {
		final ByteArrayInputStream in = new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8));
		HttpServletRequest request = mock(HttpServletRequest.class);
		// The content type is stubbed through both getContentType and getHeader, so the parser
		// sees the same value whichever accessor it calls.
		when(request.getContentType()).thenReturn("multipart/form-data; boundary=" + BOUNDARY);
		when(request.getHeader("Content-Type")).thenReturn("multipart/form-data; boundary=" + BOUNDARY);
		// The length is the UTF-8 byte count, not the character count: "Договор" is 7 characters
		// but 14 bytes.
		when(request.getContentLength()).thenReturn(body.getBytes(StandardCharsets.UTF_8).length);
		// Wraps the byte array. isFinished turns true once no bytes remain, isReady is always
		// true, and the read listener is ignored, so only blocking reads work.
		when(request.getInputStream()).thenReturn(new ServletInputStream() {
			public int read() {
				return in.read();
			}
			public boolean isFinished() {
				return in.available() == 0;
			}
			public boolean isReady() {
				return true;
			}
			public void setReadListener(ReadListener listener) {
			}
		});
		return request;
	}

	@Test
	public void formFileMovesToTargetAndFieldsFillRecord() throws Exception {
		File target = new File(root, "target");
		File old = new File(target, "old.txt");
		FileUtils.writeStringToFile(old, "old", "UTF-8");
		// The existing old.txt is named as the current contract and marked for removal, the annex
		// slot is empty, and one file part supplies new.txt for the contract slot.
		String body = field("subject", "Договор")
				+ field("current_contract", "old.txt")
				+ field("remove_contract", "on")
				+ field("current_annex", "")
				+ "--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"upload_contract\"; filename=\"new.txt\"\r\n"
				+ "Content-Type: text/plain\r\n\r\nnew content\r\n"
				+ "--" + BOUNDARY + "--\r\n";
		File upload = new File(root, "upload");
		upload.mkdirs();
		ExtendedMultipartRequest request = Upload.getMultipartRequest(multipart(body), upload.getAbsolutePath(), false);

		// Processing the contract slot is expected to return the new name, delete the old file and
		// move the upload out of the upload folder into the target.
		assertEquals("new.txt", Upload.process(request, "contract", target));
		assertFalse(old.exists());
		assertEquals("new content", FileUtils.readFileToString(new File(target, "new.txt"), "UTF-8"));
		assertFalse(new File(upload, "new.txt").exists());
		// The annex slot has no file part and an empty current value, so null is expected.
		assertNull(Upload.process(request, "annex", target));

		// "number" never appears in the body, so the record holds it as empty.
		Record record = Record.fromParameters(new String[] {"subject", "number"}, request);
		assertEquals("Договор", record.getStringField("subject"));
		assertTrue(record.isEmpty("number"));
	}
}
