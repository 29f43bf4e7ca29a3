/*
 * Stand-in for the platform that loads these plug-ins: the stored objects of any type in the
 * current tenant, by resource key, for tables (sorted by a column and paged).
 */
package com.elvevik.api.entity;

import com.elvevik.api.db.SearchField;
import com.elvevik.api.db.TenantAwareObjectDatabase;
import com.elvevik.api.template.TemplateService;

import java.util.Collection;
import java.util.Comparator;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ObjectService {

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

	@SuppressWarnings("unchecked")
	private Class<Object> type(String resourceKey) {
		return (Class<Object>) templateService.getDefinitionClass(resourceKey)
				.orElseThrow(() -> new ObjectNotFoundException("No object type " + resourceKey));
	}
}
