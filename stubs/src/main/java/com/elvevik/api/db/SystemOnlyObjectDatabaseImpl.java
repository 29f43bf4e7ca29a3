/*
 * Stand-in for the platform that loads these plug-ins: the system tenant's objects, held by
 * TenantAwareObjectDatabaseImpl. One bean serves every type argument.
 */
package com.elvevik.api.db;

import com.elvevik.api.tenant.TenantService;

import java.util.Collection;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SystemOnlyObjectDatabaseImpl<T> implements SystemOnlyObjectDatabase<T> {

	@Autowired
	private TenantService tenantService;

	@Autowired
	private TenantAwareObjectDatabaseImpl<T> objects;

	@Override
	public T get(String uuid, Class<T> clazz) {
		return tenantService.asSystem(() -> objects.get(uuid, clazz));
	}

	@Override
	public T get(Class<T> clazz, SearchField... fields) {
		return tenantService.asSystem(() -> objects.get(clazz, fields));
	}

	@Override
	public Iterable<T> list(Class<T> clazz, SearchField... fields) {
		return tenantService.asSystem(() -> objects.list(clazz, fields));
	}

	@Override
	public Collection<T> searchObjects(Class<T> clazz, SearchField... fields) {
		return tenantService.asSystem(() -> objects.searchObjects(clazz, fields));
	}

	@Override
	public long count(Class<T> clazz, SearchField... fields) {
		return tenantService.asSystem(() -> objects.count(clazz, fields));
	}

	@Override
	public void saveOrUpdate(T object) {
		tenantService.asSystem(() -> objects.saveOrUpdate(object));
	}

	@Override
	public void delete(T object) {
		tenantService.asSystem(() -> objects.delete(object));
	}
}
