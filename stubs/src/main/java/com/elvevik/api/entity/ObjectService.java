/*
 * Stand-in for the platform that loads these plug-ins: turns objects into documents
 * (AbstractObject) and back, by their templates, and gives back the document a form built and kept
 * in the visitor's HTTP session (the stash); objects of any type in the current tenant, by resource
 * key, for tables (sorted by a column and paged); objects stashed by a job going through several
 * pages.
 */
package com.elvevik.api.entity;

import com.elvevik.api.db.SearchField;
import com.elvevik.api.db.TenantAwareObjectDatabase;
import com.elvevik.api.repository.UUIDEntity;
import com.elvevik.api.servlet.Request;
import com.elvevik.api.template.FieldType;
import com.elvevik.api.template.TemplateService;

import java.util.Collection;
import java.util.Comparator;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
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

	@Autowired
	private TenantAwareObjectDatabase<Object> database;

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
			document.setValue(f.getName(), value instanceof Enum<?> e ? e.name() : value);
		}
		return document;
	}

	@SuppressWarnings("unchecked")
	public Object toUUIDDocument(AbstractObject document) {
		var clazz = templateService.getDefinitionClass(document.getResourceKey())
				.orElseThrow(() -> new ObjectNotFoundException("No object type " + document.getResourceKey()));
		var object = templateService.newObject(clazz);
		for (var f : templateService.getTemplate(clazz).fields()) {
			var value = document.getValue(f.getName());
			if (value instanceof AbstractObject child) {
				value = toUUIDDocument(child);
			}
			if (value instanceof String uuid && f.options().type() == FieldType.OBJECT_REFERENCE && f.field().getType() != String.class) {
				value = StringUtils.isBlank(uuid) ? null
						: f.field().getType() == com.elvevik.api.repository.UUIDReference.class ? new com.elvevik.api.repository.UUIDReference(uuid, null)
						: database.get(uuid, (Class<Object>) f.field().getType());
			}
			if ((value == null || "".equals(value)) && f.options().type() == FieldType.ATTACHMENT && f.field().getType() == Collection.class) {
				value = new java.util.ArrayList<>();
			}
			if (value instanceof String name && f.field().getType().isEnum()) {
				value = enumValue(f.field().getType(), name);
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

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static Object enumValue(Class<?> type, String name) {
		return Enum.valueOf((Class<Enum>) type, name);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public Collection<AbstractObject> tableObjects(String resourceKey, Integer start, Integer length, String sortColumn,
			String sortOrder, SearchField... fields) {
		var rows = database.searchObjects(type(resourceKey), fields).stream();
		if (StringUtils.isNotBlank(sortColumn)) {
			Comparator<Object> byColumn = Comparator.comparing(o -> (Comparable) SearchField.value(o, sortColumn),
					Comparator.nullsFirst(Comparator.naturalOrder()));
			rows = rows.sorted("desc".equalsIgnoreCase(sortOrder) ? byColumn.reversed() : byColumn);
		}
		return rows.skip(Objects.requireNonNullElse(start, 0)).limit(Objects.requireNonNullElse(length, Integer.MAX_VALUE))
				.map(this::toAbstractObject).toList();
	}

	/**
	 * The object the reference names.
	 *
	 * @throws ObjectNotFoundException where there is none
	 */
	@SuppressWarnings("unchecked")
	public <T> T objectFromReference(com.elvevik.api.repository.UUIDReference reference, Class<T> clazz) {
		return (T) database.get(reference.getUuid(), (Class<Object>) clazz);
	}

	/**
	 * The objects the references name (none for null).
	 */
	public <T> Collection<T> collectionFromReferences(Collection<com.elvevik.api.repository.UUIDReference> references, Class<T> clazz) {
		return references == null ? java.util.List.of() : references.stream().map(r -> objectFromReference(r, clazz)).toList();
	}

	public Collection<AbstractObject> tableObjects(String resourceKey, Integer start, Integer length, String sortColumn,
			com.elvevik.api.template.SortOrder sortOrder, SearchField... fields) {
		return tableObjects(resourceKey, start, length, sortColumn, sortOrder.name(), fields);
	}

	public long countObjects(String resourceKey, SearchField... fields) {
		return database.count(type(resourceKey), fields);
	}

	/**
	 * Keeps the object (or document) in the stash under its resource key.
	 */
	public void stashObject(Object object) {
		var document = object instanceof AbstractObject d ? d : toAbstractObject(object);
		Request.get().getSession().setAttribute(STASH + document.getResourceKey(), document);
	}

	/**
	 * The stashed object of that resource key, left in the stash (null where there is none).
	 */
	public <T> T peekStash(String resourceKey, Class<T> clazz) {
		if (!Request.isAvailable() || Request.get().getSession(false) == null) {
			return null;
		}
		var document = Request.get().getSession(false).getAttribute(STASH + resourceKey);
		return document instanceof AbstractObject d && clazz.isInstance(toUUIDDocument(d)) ? clazz.cast(toUUIDDocument(d)) : null;
	}

	/**
	 * The stashed object of that resource key, taken from the stash (null where there is none).
	 */
	public <T> T fromStash(String resourceKey, Class<T> clazz) {
		var object = peekStash(resourceKey, clazz);
		if (object != null) {
			Request.get().getSession(false).removeAttribute(STASH + resourceKey);
		}
		return object;
	}

	/**
	 * The stashed object of that resource key as an object of its type, taken from the stash (null
	 * where there is none).
	 */
	public <T> T fromStashToUUIDDocument(String resourceKey, Class<T> clazz) {
		return fromStash(resourceKey, clazz);
	}

	@SuppressWarnings("unchecked")
	private Class<Object> type(String resourceKey) {
		return (Class<Object>) templateService.getDefinitionClass(resourceKey)
				.orElseThrow(() -> new ObjectNotFoundException("No object type " + resourceKey));
	}
}
