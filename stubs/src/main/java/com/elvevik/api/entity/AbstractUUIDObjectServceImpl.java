/*
 * Stand-in for the platform that loads these plug-ins: AbstractUUIDObjectService over the current
 * tenant's object database (which publishes the objects' saved events); deleting publishes the
 * object's deleting and deleted events.
 */
package com.elvevik.api.entity;

import com.elvevik.api.db.SearchField;
import com.elvevik.api.db.SingletonObjectDatabase;
import com.elvevik.api.db.TenantAwareObjectDatabase;
import com.elvevik.api.events.EventService;
import com.elvevik.api.events.ObjectUpdateEvent;
import com.elvevik.api.permissions.AccessDeniedException;
import com.elvevik.api.permissions.AuthenticatedService;
import com.elvevik.api.repository.SingletonUUIDEntity;
import com.elvevik.api.repository.UUIDEntity;

import org.springframework.beans.factory.annotation.Autowired;

public abstract class AbstractUUIDObjectServceImpl<T> extends AuthenticatedService implements AbstractUUIDObjectService<T> {

	@Autowired
	protected TenantAwareObjectDatabase<T> objectDatabase;

	@Autowired
	private EventService eventService;

	@Autowired
	private SingletonObjectDatabase<T> singletons;

	@Autowired
	private com.elvevik.api.template.TemplateService templateService;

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
	public String saveOrUpdate(T object) {
		try {
			beforeSave(object);
		} catch (ObjectException | AccessDeniedException e) {
			throw e;
		} catch (RuntimeException e) {
			throw new ObjectException(e.getMessage());
		}
		if (object instanceof SingletonUUIDEntity) {
			singletons.saveObject(object);
			eventService.publishEvent(new ObjectUpdateEvent<>(object, null));
			return ((UUIDEntity) object).getUuid();
		}
		objectDatabase.saveOrUpdate(object);
		afterSave(object);
		return ((UUIDEntity) object).getUuid();
	}

	/**
	 * Whether the current user owns the object (none by default).
	 */
	public <D extends com.elvevik.api.repository.UUIDDocument> boolean isOwner(D obj) {
		return false;
	}

	/**
	 * Sets a new object's defaults (before the values it is created with).
	 */
	protected void setupDefaults(T object) {
	}

	/**
	 * A new object of the template's class (not saved), with its defaults.
	 */
	@SuppressWarnings("unchecked")
	public com.elvevik.api.repository.UUIDDocument createNew(com.elvevik.api.template.ObjectTemplate template) {
		var object = (T) templateService.newObject(template.type());
		setupDefaults(object);
		return (com.elvevik.api.repository.UUIDDocument) object;
	}

	/**
	 * Runs before each save; an exception refuses it.
	 */
	protected void beforeSave(T object) {
	}

	/**
	 * Runs after each save.
	 */
	protected void afterSave(T object) {
	}

	/**
	 * Stores an object (a seed, given whole) where none has its UUID, as saveOrUpdate does but
	 * without the beforeSave check.
	 */
	@Override
	public void createIfNotExisting(T object) {
		var uuid = ((UUIDEntity) object).getUuid();
		if (uuid == null || objectDatabase.count(getResourceClass(), SearchField.eq("uuid", uuid)) == 0) {
			objectDatabase.saveOrUpdate(object);
			afterSave(object);
		}
	}

	@Override
	public java.util.Collection<T> collection(SearchField... fields) {
		return objectDatabase.searchObjects(getResourceClass(), fields);
	}

	@Override
	public java.util.stream.Stream<T> streamAll(SearchField... fields) {
		return collection(fields).stream();
	}

	/**
	 * Before an object is deleted.
	 */
	protected void beforeDelete(T object) {
	}

	@Override
	public void deleteObject(T object) {
		beforeDelete(object);
		eventService.publishEvent(new com.elvevik.api.events.ObjectEvent<>(object, com.elvevik.api.events.ObjectEvent.Type.DELETING));
		objectDatabase.delete(object);
		eventService.publishEvent(new com.elvevik.api.events.ObjectEvent<>(object, com.elvevik.api.events.ObjectEvent.Type.DELETED));
	}
}
