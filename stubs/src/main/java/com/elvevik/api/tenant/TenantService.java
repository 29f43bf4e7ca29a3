/*
 * Stand-in for the platform that loads these plug-ins: the tenants, and the current tenant of each
 * thread (the system tenant where none is set).
 */
package com.elvevik.api.tenant;

import java.util.concurrent.Callable;

import org.springframework.stereotype.Service;

@Service
public class TenantService {

	public static final String SYSTEM_TENANT_UUID = "system";

	private final Tenant systemTenant = new Tenant(SYSTEM_TENANT_UUID, "System", "localhost", true);
	private final ThreadLocal<Tenant> current = new ThreadLocal<>();

	public Tenant getSystemTenant() {
		return systemTenant;
	}

	public Tenant getCurrentTenant() {
		var t = current.get();
		return t == null ? systemTenant : t;
	}

	public boolean isSystemTenant() {
		return getCurrentTenant().isSystem();
	}

	public void setCurrentTenant(Tenant tenant) {
		current.set(tenant);
	}

	public void clearCurrentTenant() {
		current.remove();
	}

	public <T> T executeAs(Tenant tenant, Callable<T> task) throws Exception {
		var was = current.get();
		current.set(tenant);
		try {
			return task.call();
		} finally {
			current.set(was);
		}
	}

	public <T> T asSystem(Callable<T> task) throws Exception {
		return executeAs(systemTenant, task);
	}
}
