/*
 * Stand-in for the platform that loads these plug-ins: the value of a FILE field, which holds the
 * file itself as "<file name>;<content type>;<length>;<Base64 content>" (name and type URL-encoded).
 */
package com.elvevik.api.db;

import com.elvevik.api.entity.ObjectNotFoundException;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

@Service
public class DocumentService {

	public String encodeFileTypeValue(String filename, String contentType, long length, byte[] content) {
		return URLEncoder.encode(filename, StandardCharsets.UTF_8) + ";"
				+ URLEncoder.encode(contentType, StandardCharsets.UTF_8) + ";" + length + ";"
				+ Base64.getEncoder().encodeToString(content);
	}

	public String getFileTypeFilename(String value) {
		return StringUtils.isBlank(value) ? "" : URLDecoder.decode(parts(value)[0], StandardCharsets.UTF_8);
	}

	/**
	 * The Base64 content, or null for an empty field.
	 */
	public String getFileTypeEncodedContent(String value) {
		return StringUtils.isBlank(value) ? null : parts(value)[3];
	}

	public InputStream getFileTypeInputStream(String value) {
		if (StringUtils.isBlank(value)) {
			throw new ObjectNotFoundException("No file");
		}
		return new ByteArrayInputStream(Base64.getDecoder().decode(parts(value)[3]));
	}

	private static String[] parts(String value) {
		var parts = value.split(";", 4);
		if (parts.length != 4) {
			throw new IllegalArgumentException("Not a file value");
		}
		return parts;
	}
}
