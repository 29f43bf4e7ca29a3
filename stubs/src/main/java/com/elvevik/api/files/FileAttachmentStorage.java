/*
 * Stand-in for the platform that loads these plug-ins: a place where file attachments are kept,
 * offered by a plug-in; FileAttachmentService hands attachments to it.
 */
package com.elvevik.api.files;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface FileAttachmentStorage {

	String getUuid();

	String getName();

	long getMaximumSize();

	FileAttachment createAttachment(InputStream in, String filename, String contentType, String formVariable,
			String template) throws IOException;

	InputStream getAttachmentContent(String attachmentUUID) throws FileNotFoundException, IOException;

	void deleteAttachment(FileAttachment attachment) throws IOException;

	InputStream getInputstream(String path);

	OutputStream getOutputStream(String path, String contentType) throws IOException;
}
