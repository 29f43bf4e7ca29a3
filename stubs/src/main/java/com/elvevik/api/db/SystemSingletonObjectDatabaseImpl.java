/*
 * Stand-in for the platform that loads these plug-ins: the singletons of the system tenant, held
 * by SingletonObjectDatabaseImpl. One bean serves every type argument.
 */
package com.elvevik.api.db;

import com.elvevik.api.tenant.TenantService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SystemSingletonObjectDatabaseImpl<T> implements SystemSingletonObjectDatabase<T> {

	@Autowired
	private TenantService tenantService;

	@Autowired
	private SingletonObjectDatabase<T> singletons;

	@Override
	public T getObject(Class<T> clazz) {
		return tenantService.asSystem(() -> singletons.getObject(clazz));
	}

	@Override
	public void saveObject(T object) {
		tenantService.asSystem(() -> singletons.saveObject(object));
	}
}
