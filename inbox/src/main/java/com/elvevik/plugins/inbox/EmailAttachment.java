/*
 * Holds one attachment's name, content type and bytes in memory. Every getInputStream call returns
 * a new stream over the same array, so the content can be read more than once.
 */
package com.elvevik.plugins.inbox;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * A file attached to a message, read into memory.
 */
public class EmailAttachment {

	private final String filename;
	private final String contentType;
	private final byte[] content;

	public EmailAttachment(String filename, String contentType, byte[] content) {
		this.filename = filename;
		this.contentType = contentType;
		this.content = content;
	}

	public String getFilename() {
		return filename;
	}

	public String getContentType() {
		return contentType;
	}

	public InputStream getInputStream() {
		return new ByteArrayInputStream(content);
	}
}
