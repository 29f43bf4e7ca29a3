/*
 * Stand-in for the platform that loads these plug-ins: the value of a FILE field, which holds the
 * file itself as "<file name>;<content type>;<length>;<Base64 content>" (name and type URL-encoded);
 * and documents built from posted forms, kept in the visitor's HTTP session (ObjectService.STASH).
 */
package com.elvevik.api.db;

import com.elvevik.api.entity.AbstractObject;
import com.elvevik.api.entity.ObjectNotFoundException;
import com.elvevik.api.entity.ObjectService;
import com.elvevik.api.servlet.Request;
import com.elvevik.api.template.ObjectTemplate;
import com.elvevik.api.template.ValidationException;
import com.elvevik.api.template.ValidationType;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

@Service
public class DocumentService {

	/**
	 * The document of the template's fields from the posted values (a field not posted takes its
	 * default), kept in the session under the template's resource key.
	 *
	 * @throws ValidationException where a required field is blank
	 */
	public AbstractObject buildObject(ObjectTemplate template, Map<String, String[]> parameters) {
		var document = new AbstractObject(template.getResourceKey());
		for (var field : template.getFields()) {
			var posted = parameters.get(StringUtils.defaultIfBlank(field.getFormVariable(), field.getResourceKey()));
			var value = posted == null || posted.length == 0 ? field.getDefaultValue() : posted[0];
			for (var check : field.getValidators()) {
				if (check.type() == ValidationType.REQUIRED && StringUtils.isBlank(value)) {
					throw new ValidationException(field.getResourceKey() + " is required");
				}
			}
			document.setValue(field, value);
		}
		Request.get().getSession().setAttribute(ObjectService.STASH + template.getResourceKey(), document);
		return document;
	}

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
