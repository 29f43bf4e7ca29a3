/*
 * Stand-in for the platform that loads these plug-ins: keeps each tenant's singletons in memory.
 * One bean serves every type argument.
 */
package com.elvevik.api.db;

import com.elvevik.api.repository.AbstractUUIDEntity;
import com.elvevik.api.repository.UUIDEntity;
import com.elvevik.api.template.ObjectDefinition;
import com.elvevik.api.template.TemplateService;
import com.elvevik.api.tenant.TenantService;

import java.util.Date;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SingletonObjectDatabaseImpl<T> implements SingletonObjectDatabase<T> {

	@Autowired
	private TenantService tenantService;

	@Autowired
	private TemplateService templateService;

	private final Map<String, Map<Class<?>, Object>> objectsByTenant = new ConcurrentHashMap<>();

	private Map<Class<?>, Object> objects(Class<?> clazz) {
		return objectsByTenant.computeIfAbsent(tenantKey(clazz), k -> new ConcurrentHashMap<>());
	}

	private String tenantKey(Class<?> clazz) {
		var def = clazz.getAnnotation(ObjectDefinition.class);
		var tenant = def != null && def.system() ? tenantService.getSystemTenant() : tenantService.getCurrentTenant();
		return tenant.getUuid();
	}

	@Override
	public T getObject(Class<T> clazz) {
		var object = objects(clazz).get(clazz);
		if (object == null) {
			var fresh = templateService.newObject(clazz);
			if (fresh instanceof UUIDEntity e) {
				// the same UUID each time until it is saved, as for one stored object
				e.setUuid(UUID.nameUUIDFromBytes((tenantKey(clazz) + "/" + clazz.getName()).getBytes()).toString());
			}
			return fresh;
		}
		return clazz.cast(object);
	}

	@Override
	public void saveObject(T object) {
		if (object instanceof UUIDEntity e && e.getUuid() == null) {
			e.setUuid(UUID.randomUUID().toString());
		}
		if (object instanceof AbstractUUIDEntity e && e.getCreated() == null) {
			e.setCreated(new Date());
		}
		objects(object.getClass()).put(object.getClass(), object);
	}
}
