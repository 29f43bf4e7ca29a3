/*
 * Stand-in for the platform that loads these plug-ins: a stored file, by name and content type.
 */
package com.elvevik.api.files;

import com.elvevik.api.repository.AbstractUUIDEntity;

public class FileAttachment extends AbstractUUIDEntity {

	private static final long serialVersionUID = 1L;

	private String filename;

	private String contentType;

	public String getFilename() {
		return filename;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	public String getContentType() {
		return contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}
}
