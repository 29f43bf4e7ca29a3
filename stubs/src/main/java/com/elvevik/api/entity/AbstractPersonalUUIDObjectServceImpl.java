/*
 * Stand-in for the platform that loads these plug-ins: AbstractUUIDObjectService over the current
 * user's objects of one personal type; an object saved without an owner becomes the current
 * user's. The database publishes the object's events.
 */
package com.elvevik.api.entity;

import com.elvevik.api.db.PersonalObjectDatabase;
import com.elvevik.api.db.SearchField;
import com.elvevik.api.permissions.AuthenticatedService;
import com.elvevik.api.permissions.PermissionService;
import com.elvevik.api.repository.PersonalNamedUUIDEntity;
import com.elvevik.api.template.ObjectTemplate;
import com.elvevik.api.template.TemplateService;
import com.elvevik.api.user.User;

import org.springframework.beans.factory.annotation.Autowired;

public abstract class AbstractPersonalUUIDObjectServceImpl<T extends PersonalNamedUUIDEntity> extends AuthenticatedService
		implements AbstractUUIDObjectService<T> {

	@Autowired
	protected PersonalObjectDatabase<T> objectDatabase;

	@Autowired
	private PermissionService permissionService;

	@Autowired
	private TemplateService templateService;

	protected abstract Class<T> getResourceClass();

	protected User getCurrentUser() {
		return permissionService.getCurrentUser();
	}

	public T createNew(ObjectTemplate template) {
		return templateService.newObject(getResourceClass());
	}

	@Override
	public long countTable(SearchField... fields) {
		return objectDatabase.getPersonalObjectCount(getResourceClass(), getCurrentUser(), fields);
	}

	@Override
	public Iterable<T> allObjects() {
		return objectDatabase.getPersonalObjects(getResourceClass(), getCurrentUser());
	}

	@Override
	public T getObjectByUUID(String uuid) {
		return objectDatabase.getPersonalObject(getResourceClass(), getCurrentUser(), SearchField.eq("uuid", uuid));
	}

	@Override
	public String saveOrUpdate(T object) {
		if (object.getOwner() == null) {
			object.setOwner(getCurrentUser());
		}
		objectDatabase.saveOrUpdate(object);
		return object.getUuid();
	}

	@Override
	public void deleteObject(T object) {
		objectDatabase.delete(object);
	}

	@Override
	public void createIfNotExisting(T object) {
		try {
			getObjectByUUID(object.getUuid());
		} catch (ObjectNotFoundException e) {
			saveOrUpdate(object);
		}
	}

	@Override
	public java.util.Collection<T> collection(SearchField... fields) {
		var list = new java.util.ArrayList<T>();
		objectDatabase.getPersonalObjects(getResourceClass(), getCurrentUser(), fields).forEach(list::add);
		return list;
	}

	@Override
	public java.util.stream.Stream<T> streamAll(SearchField... fields) {
		return collection(fields).stream();
	}
}
