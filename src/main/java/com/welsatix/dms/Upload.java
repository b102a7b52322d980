package com.welsatix.dms;

import java.io.File;
import java.io.IOException;

import javax.servlet.http.HttpServletRequest;

/**
 * Implements common tasks when uploading a file
 *
 */
public class Upload {
	public static final String PREFIX_REMOVE = "remove_";
	public static final String PREFIX_UPLOAD = "upload_";
	public static final String PREFIX_CURRENT = "current_";
	
	/**
	 * Processes a file that resides in a request as multipart. The processing
	 * routine implements a general procedure for processing multipart form 
	 * submitted files. A hidden input box determines which file is attached to
	 * the entity. The file upload stores the file as a stream, which can be
	 * retrieved through request.getFile("inputName"). The check box inputs
	 * determine which of the files will be kept attached to the entity.
	 * 
	 * @param name the name suffix of the input fields. The full input names
	 * are prefixed by current_, remove_ and upload_ respectively 
	 * @return the name of the newly uploaded file or the old name if it was
	 * kept
	 */
	public static String process(ExtendedMultipartRequest request,
			String name, File targetDir) {
		// An empty field counts as having no current file.
		String currentFile = request.getParameter(PREFIX_CURRENT + name);
		if (currentFile != null && currentFile.length() == 0) 
			currentFile = null;
		// The remove flag counts only when it is non-empty; any non-empty value removes the file.
		String removeParam = request.getParameter(PREFIX_REMOVE + name);
		if (removeParam != null && removeParam.length() == 0)
			removeParam = null;
		if (removeParam != null && currentFile != null) {
			// only the plain file name is used so that no file outside the target dir is deleted
			new File(targetDir,new File(currentFile).getName()).delete();
			currentFile = null;
		}
		// A new upload replaces the current name, even if removal was not requested; the old file
		// then stays on disk.
		File uploadedFile = request.getFile(PREFIX_UPLOAD + name);
		if (uploadedFile != null) {
			uploadedFile = FileUtils.moveFile(uploadedFile, targetDir);
			currentFile = uploadedFile.getName();
		}
		return currentFile;
	}
	
	/**
	 * @see #getMultipartRequest
	 */
	public static ExtendedMultipartRequest getMultipartRequest(HttpServletRequest request) throws IOException {
		// Defaults to the system temp directory with overwrite off.
		return getMultipartRequest(request,System.getProperty("java.io.tmpdir"),false);
	}
	
	/**
	 * Takes care of the repetitive creation of multipart requests with the 
	 * UTF-8 encoding
	 */
	public static ExtendedMultipartRequest getMultipartRequest(HttpServletRequest request,
			String dirName,
			boolean overwrite) throws IOException {
		return new ExtendedMultipartRequest(request,dirName,Configuration.getInstance().getMaxUploadSize(),"UTF-8",overwrite);
	}
}
