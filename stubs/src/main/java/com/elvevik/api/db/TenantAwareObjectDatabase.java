/*
 * Stand-in for the platform that loads these plug-ins: the objects of the current tenant.
 */
package com.elvevik.api.db;

import java.util.Collection;
import java.util.Comparator;

@SuppressWarnings({ "unchecked", "rawtypes" })
public interface TenantAwareObjectDatabase<T> {

	/**
	 * @throws com.elvevik.api.entity.ObjectNotFoundException where there is no such object
	 */
	<E extends T> E get(String uuid, Class<E> clazz);

	/**
	 * The first object that meets the conditions.
	 *
	 * @throws com.elvevik.api.entity.ObjectNotFoundException where none does
	 */
	T get(Class<T> clazz, SearchField... fields);

	<E extends T> Iterable<E> list(Class<E> clazz, SearchField... fields);

	/**
	 * The first object that meets the conditions, if any.
	 */
	default java.util.Optional<T> getOr(Class<T> clazz, SearchField... fields) {
		return searchObjects(clazz, fields).stream().findFirst();
	}

	Collection<T> searchObjects(Class<T> clazz, SearchField... fields);

	/**
	 * The objects that meet the conditions, ordered by the column (those without a value last).
	 */
	default Collection<T> searchObjects(Class<T> clazz, com.elvevik.api.template.SortOrder order, String column,
			SearchField... fields) {
		Comparator<Object> byValue = (a, b) -> ((Comparable) a).compareTo(b);
		Comparator<T> comparator = Comparator.comparing(o -> SearchField.value(o, column),
				Comparator.nullsLast(order == com.elvevik.api.template.SortOrder.DESC ? byValue.reversed() : byValue));
		return searchObjects(clazz, fields).stream().sorted(comparator).toList();
	}

	/**
	 * A page of the ordered objects: length objects from start.
	 */
	default Collection<T> searchTable(Class<T> clazz, int start, int length, com.elvevik.api.template.SortOrder order,
			String column, SearchField... fields) {
		return searchObjects(clazz, order, column, fields).stream().skip(start).limit(length).toList();
	}

	/**
	 * The object with the highest value in the column.
	 *
	 * @throws com.elvevik.api.entity.ObjectNotFoundException where there is none
	 */
	default T max(Class<T> clazz, String column, SearchField... fields) {
		return searchObjects(clazz, com.elvevik.api.template.SortOrder.DESC, column, fields).stream()
				.filter(o -> SearchField.value(o, column) != null).findFirst()
				.orElseThrow(() -> new com.elvevik.api.entity.ObjectNotFoundException("No " + clazz.getSimpleName()));
	}

	long count(Class<T> clazz, SearchField... fields);

	/**
	 * Stores the object, giving it a UUID (and its created date) when first saved.
	 */
	void saveOrUpdate(T object);

	void delete(T object);

	default void delete(String uuid, Class<T> clazz) {
		delete(get(uuid, clazz));
	}
}
