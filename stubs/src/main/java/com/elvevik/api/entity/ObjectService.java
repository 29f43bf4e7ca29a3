/*
 * Stand-in for the platform that loads these plug-ins: turns objects into documents
 * (AbstractObject) and back, by their templates, and gives back the document a form built and kept
 * in the visitor's HTTP session (the stash).
 */
package com.elvevik.api.entity;

import com.elvevik.api.repository.UUIDEntity;
import com.elvevik.api.servlet.Request;
import com.elvevik.api.template.FieldType;
import com.elvevik.api.template.TemplateService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.ReflectionUtils;

@Service
public class ObjectService {

	/**
	 * The session attribute prefix of stashed documents, followed by the template's resource key.
	 */
	public static final String STASH = ObjectService.class.getName() + ".stash.";

	@Autowired
	private TemplateService templateService;

	public AbstractObject toAbstractObject(Object object) {
		var template = templateService.getTemplate(object.getClass());
		var document = new AbstractObject(template.getResourceKey());
		if (object instanceof UUIDEntity e) {
			document.setUuid(e.getUuid());
		}
		for (var f : template.fields()) {
			ReflectionUtils.makeAccessible(f.field());
			var value = ReflectionUtils.getField(f.field(), object);
			if (f.options().type() == FieldType.OBJECT_EMBEDDED && value instanceof UUIDEntity child) {
				value = toAbstractObject(child);
			}
			document.setValue(f.getName(), value);
		}
		return document;
	}

	public Object toUUIDDocument(AbstractObject document) {
		var clazz = templateService.getDefinitionClass(document.getResourceKey())
				.orElseThrow(() -> new ObjectNotFoundException("No object type " + document.getResourceKey()));
		var object = templateService.newObject(clazz);
		for (var f : templateService.getTemplate(clazz).fields()) {
			var value = document.getValue(f.getName());
			if (value instanceof AbstractObject child) {
				value = toUUIDDocument(child);
			}
			if (value != null || !f.field().getType().isPrimitive()) {
				ReflectionUtils.makeAccessible(f.field());
				ReflectionUtils.setField(f.field(), object, value);
			}
		}
		if (object instanceof UUIDEntity e) {
			e.setUuid(document.getUuid());
		}
		return object;
	}

	/**
	 * The document last built from a form of that template in this session, or null.
	 */
	public AbstractObject fromStashToAbstractObject(String resourceKey) {
		var session = Request.get().getSession(false);
		return session == null ? null : (AbstractObject) session.getAttribute(STASH + resourceKey);
	}
}
