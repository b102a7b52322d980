package com.welsatix.dms;

/**
 * The source of named form values that a record is filled from.
 */
public interface Parameters {
	/**
	 * ExtendedMultipartRequest meets this through MultipartRequest.getParameter.
	 */
	String getParameter(String name);
}
