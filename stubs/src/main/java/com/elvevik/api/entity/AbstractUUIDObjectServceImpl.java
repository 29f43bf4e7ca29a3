/*
 * Stand-in for the platform that loads these plug-ins: AbstractUUIDObjectService over the current
 * tenant's object database; saving and deleting publish the object's created, updated or deleted
 * event.
 */
package com.elvevik.api.entity;

import com.elvevik.api.db.SearchField;
import com.elvevik.api.db.TenantAwareObjectDatabase;
import com.elvevik.api.events.EventService;
import com.elvevik.api.events.ObjectEvent;
import com.elvevik.api.permissions.AuthenticatedService;
import com.elvevik.api.repository.UUIDEntity;

import org.springframework.beans.factory.annotation.Autowired;

public abstract class AbstractUUIDObjectServceImpl<T> extends AuthenticatedService implements AbstractUUIDObjectService<T> {

	@Autowired
	protected TenantAwareObjectDatabase<T> objectDatabase;

	@Autowired
	private EventService eventService;

	protected abstract Class<T> getResourceClass();

	@Override
	public long countTable(SearchField... fields) {
		return objectDatabase.count(getResourceClass(), fields);
	}

	@Override
	public Iterable<T> allObjects() {
		return objectDatabase.list(getResourceClass());
	}

	@Override
	public T getObjectByUUID(String uuid) {
		return objectDatabase.get(uuid, getResourceClass());
	}

	@Override
	public void saveOrUpdate(T object) {
		var uuid = ((UUIDEntity) object).getUuid();
		var created = uuid == null || objectDatabase.count(getResourceClass(), SearchField.eq("uuid", uuid)) == 0;
		objectDatabase.saveOrUpdate(object);
		eventService.publishEvent(new ObjectEvent<>(object, created ? ObjectEvent.Type.CREATED : ObjectEvent.Type.UPDATED));
	}

	@Override
	public void deleteObject(T object) {
		eventService.publishEvent(new ObjectEvent<>(object, ObjectEvent.Type.DELETING));
		objectDatabase.delete(object);
		eventService.publishEvent(new ObjectEvent<>(object, ObjectEvent.Type.DELETED));
	}
}
