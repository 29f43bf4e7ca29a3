/*
 * Stand-in for the platform that loads these plug-ins: personal objects kept in the current
 * tenant's object database and told apart by their owner; saving and deleting publish the object's
 * created, updated or deleted event. One bean serves every type argument.
 */
package com.elvevik.api.db;

import com.elvevik.api.events.EventService;
import com.elvevik.api.events.ObjectEvent;
import com.elvevik.api.repository.UUIDEntity;
import com.elvevik.api.user.User;

import java.util.Arrays;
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
	public Iterable<T> getPersonalObjects(Class<T> clazz, User owner, SearchField... fields) {
		return database.list(clazz, ownedBy(owner, fields));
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
		var uuid = ((UUIDEntity) object).getUuid();
		var created = uuid == null || database.count(type(object), SearchField.eq("uuid", uuid)) == 0;
		database.saveOrUpdate(object);
		eventService.publishEvent(new ObjectEvent<>(object, created ? ObjectEvent.Type.CREATED : ObjectEvent.Type.UPDATED));
	}

	@Override
	public void delete(T object) {
		database.delete(object);
		eventService.publishEvent(new ObjectEvent<>(object, ObjectEvent.Type.DELETED));
	}

	@SuppressWarnings("unchecked")
	private Class<T> type(T object) {
		return (Class<T>) object.getClass();
	}
}
