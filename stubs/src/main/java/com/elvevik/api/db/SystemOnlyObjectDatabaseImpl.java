/*
 * Stand-in for the platform that loads these plug-ins: SystemOnlyObjectDatabase over the system
 * tenant's objects of TenantAwareObjectDatabaseImpl. One bean serves every type argument.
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
	private TenantAwareObjectDatabase<T> database;

	@Override
	public T get(String uuid, Class<T> clazz) {
		return tenantService.asSystem(() -> database.get(uuid, clazz));
	}

	@Override
	public T get(Class<T> clazz, SearchField... fields) {
		return tenantService.asSystem(() -> database.get(clazz, fields));
	}

	@Override
	public Iterable<T> list(Class<T> clazz, SearchField... fields) {
		return tenantService.asSystem(() -> database.list(clazz, fields));
	}

	@Override
	public Collection<T> searchObjects(Class<T> clazz, SearchField... fields) {
		return tenantService.asSystem(() -> database.searchObjects(clazz, fields));
	}

	@Override
	public void saveOrUpdate(T object) {
		tenantService.asSystem(() -> database.saveOrUpdate(object));
	}

	@Override
	public void delete(T object) {
		tenantService.asSystem(() -> database.delete(object));
	}
}
