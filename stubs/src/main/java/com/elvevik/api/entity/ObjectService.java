/*
 * Stand-in for the platform that loads these plug-ins: the stored objects of any type in the
 * current tenant, by resource key, for tables (sorted by a column and paged); and a stash in the
 * visitor's session holding one object per resource key while a job goes through several pages.
 */
package com.elvevik.api.entity;

import com.elvevik.api.db.SearchField;
import com.elvevik.api.db.TenantAwareObjectDatabase;
import com.elvevik.api.servlet.Request;
import com.elvevik.api.template.TemplateService;

import java.util.Collection;
import java.util.Comparator;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ObjectService {

	private static final String STASH = "stash.";

	@Autowired
	private TemplateService templateService;

	@Autowired
	private TenantAwareObjectDatabase<Object> database;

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
				.map(o -> (AbstractObject) o).toList();
	}

	public long countObjects(String resourceKey, SearchField... fields) {
		return database.count(type(resourceKey), fields);
	}

	public void stashObject(Object object) {
		Request.get().getSession().setAttribute(STASH + toAbstractObject(object).getResourceKey(), object);
	}

	/**
	 * The stashed object of that resource key, left in the stash (null where there is none).
	 */
	public <T> T peekStash(String resourceKey, Class<T> clazz) {
		if (!Request.isAvailable() || Request.get().getSession(false) == null) {
			return null;
		}
		var object = Request.get().getSession(false).getAttribute(STASH + resourceKey);
		return clazz.isInstance(object) ? clazz.cast(object) : null;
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

	public AbstractObject toAbstractObject(Object object) {
		return (AbstractObject) object;
	}

	@SuppressWarnings("unchecked")
	private Class<Object> type(String resourceKey) {
		return (Class<Object>) templateService.getDefinitionClass(resourceKey)
				.orElseThrow(() -> new ObjectNotFoundException("No object type " + resourceKey));
	}
}
