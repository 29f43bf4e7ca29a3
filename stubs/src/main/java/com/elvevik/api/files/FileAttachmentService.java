/*
 * Stand-in for the platform that loads these plug-ins: stored file attachments, kept in memory by
 * UUID.
 */
package com.elvevik.api.files;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Service;

@Service
public class FileAttachmentService {

	private final Map<String, byte[]> attachments = new ConcurrentHashMap<>();

	public InputStream getAttachmentContent(String uuid) throws IOException {
		var content = attachments.get(uuid);
		if (content == null) {
			throw new FileNotFoundException("No attachment " + uuid);
		}
		return new ByteArrayInputStream(content);
	}
}
