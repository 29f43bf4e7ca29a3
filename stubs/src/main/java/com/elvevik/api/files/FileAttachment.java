/*
 * Stand-in for the platform that loads these plug-ins: the record of a stored file (name, type,
 * size, MD5 and the storage provider that holds its content).
 */
package com.elvevik.api.files;

import com.elvevik.api.repository.AbstractUUIDEntity;

public class FileAttachment extends AbstractUUIDEntity {

	private static final long serialVersionUID = 1L;

	private String filename;
	private String contentType;
	private String formVariable;
	private long size;
	private String hash;
	private FileStorageProvider provider;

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

	public String getFormVariable() {
		return formVariable;
	}

	public void setFormVariable(String formVariable) {
		this.formVariable = formVariable;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public String getHash() {
		return hash;
	}

	public void setHash(String hash) {
		this.hash = hash;
	}

	public FileStorageProvider getProvider() {
		return provider;
	}

	public void setProvider(FileStorageProvider provider) {
		this.provider = provider;
	}
}
