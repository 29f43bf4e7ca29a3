/*
 * Stand-in for the platform that loads these plug-ins: personal objects kept in the current
 * tenant's object database (whose saving publishes the object's events) and told apart by their
 * owner; deleting publishes the object's deleted event. One bean serves every type argument.
 */
package com.elvevik.api.db;

import com.elvevik.api.events.EventService;
import com.elvevik.api.events.ObjectEvent;
import com.elvevik.api.repository.PersonalNamedUUIDEntity;
import com.elvevik.api.repository.PersonalUUIDEntity;
import com.elvevik.api.user.User;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class PersonalObjectDatabaseImpl<T> implements PersonalObjectDatabase<T> {

	@Autowired
	private TenantAwareObjectDatabase<T> database;

	@Autowired
	private EventService eventService;

	private static SearchField[] ownedBy(User owner, SearchField... fields) {
		return Stream.concat(Stream.of(SearchField.eq("owner", owner)), Arrays.stream(fields)).toArray(SearchField[]::new);
	}

	@Override
	public T getObjectByUUID(Class<T> clazz, String uuid) {
		return database.get(uuid, clazz);
	}

	@Override
	public T getPersonalObject(Class<T> clazz, User owner, SearchField... fields) {
		return database.get(clazz, ownedBy(owner, fields));
	}

	@Override
	public T getObject(Class<T> clazz, SearchField... fields) {
		return database.get(clazz, fields);
	}

	@Override
	public Collection<T> getPersonalObjects(Class<T> clazz, User owner, SearchField... fields) {
		return database.searchObjects(clazz, ownedBy(owner, fields));
	}

	@Override
	public Collection<T> allPersonalObjects(Class<T> clazz, User owner, SearchField... fields) {
		return getPersonalObjects(clazz, owner, fields);
	}

	@Override
	public Collection<String> distinctValues(Class<T> clazz, String column, SearchField... fields) {
		return database.searchObjects(clazz, fields).stream().map(o -> SearchField.read(o, column))
				.map(v -> v == null ? null : v.toString()).collect(Collectors.toCollection(LinkedHashSet::new));
	}

	@Override
	public long minGroupCount(Class<T> clazz, String column, SearchField... fields) {
		return database.searchObjects(clazz, fields).stream()
				.collect(Collectors.groupingBy(o -> String.valueOf(SearchField.read(o, column)), Collectors.counting()))
				.values().stream().mapToLong(Long::longValue).min().orElse(0);
	}

	@Override
	public long getPersonalObjectCount(Class<T> clazz, User owner, SearchField... fields) {
		return database.count(clazz, ownedBy(owner, fields));
	}

	@Override
	public Iterable<T> allObjects(Class<T> clazz, SearchField... fields) {
		return database.list(clazz, fields);
	}

	@Override
	public void saveOrUpdate(T object) {
		database.saveOrUpdate(object);
	}

	@Override
	public void saveOrUpdate(T object, User owner) {
		if (object instanceof PersonalUUIDEntity personal) {
			personal.setOwner(owner);
		} else {
			((PersonalNamedUUIDEntity) object).setOwner(owner);
		}
		saveOrUpdate(object);
	}

	@Override
	public void delete(T object) {
		database.delete(object);
		eventService.publishEvent(new ObjectEvent<>(object, ObjectEvent.Type.DELETED));
	}

	@Override
	public void deletePersonalObject(T object) {
		delete(object);
	}
}
