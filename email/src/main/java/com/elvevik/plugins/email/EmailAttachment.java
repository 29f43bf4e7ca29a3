package com.elvevik.plugins.email;

import java.io.IOException;
import java.io.InputStream;

/**
 * A file sent with a mail; its content is read when the mail is sent.
 */
public abstract class EmailAttachment {

	private final String filename;
	private final String contentType;

	public EmailAttachment(String filename, String contentType) {
		this.filename = filename;
		this.contentType = contentType;
	}

	public String getFilename() {
		return filename;
	}

	public String getContentType() {
		return contentType;
	}

	public abstract InputStream getInputStream() throws IOException;
}
