package com.welsatix.dms;

import com.oreilly.servlet.MultipartRequest;
import com.oreilly.servlet.multipart.DefaultFileRenamePolicy;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;

/**
 * A multipart request whose uploaded files either replace existing ones or get a unique name.
 */
public class ExtendedMultipartRequest extends MultipartRequest implements Parameters {

	/**
	 * When overwrite is false, an existing file is kept and the upload gets a new name. When it is
	 * true, the upload replaces the existing file.
	 */
	public ExtendedMultipartRequest(HttpServletRequest request, String saveDirectory,
			int maxPostSize, String encoding, boolean overwrite) throws IOException {
		super(request, saveDirectory, maxPostSize, encoding,
				overwrite ? new OverwriteFileRenamePolicy() : new DefaultFileRenamePolicy());
	}
}
