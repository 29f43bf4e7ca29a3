/*
 * Stand-in for the platform that loads these plug-ins: the tenants, and the current tenant of each
 * thread (the system tenant where none is set). There is no setup mode: setup counts as complete.
 */
package com.elvevik.api.tenant;

import com.elvevik.api.permissions.PermissionService;
import com.elvevik.api.user.User;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

@Service
public class TenantService {

	public static final String SYSTEM_TENANT_UUID = "system";

	private final Tenant systemTenant = new Tenant(SYSTEM_TENANT_UUID, "System", "localhost", true);
	private final List<Tenant> tenants = new CopyOnWriteArrayList<>(List.of(systemTenant));
	private final ThreadLocal<Tenant> current = new ThreadLocal<>();

	@Autowired
	@Lazy
	private PermissionService permissionService;

	public Tenant getSystemTenant() {
		return systemTenant;
	}

	public List<Tenant> allObjects() {
		return List.copyOf(tenants);
	}

	public Tenant getCurrentTenant() {
		var t = current.get();
		return t == null ? systemTenant : t;
	}

	/**
	 * Always true: a thread with no tenant set works for the system tenant.
	 */
	public boolean hasCurrentTenant() {
		return getCurrentTenant() != null;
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

	public boolean isSetupMode() {
		return false;
	}

	/**
	 * Runs the task once setup is complete: at once, as there is no setup mode.
	 */
	public void onSetupComplete(Runnable task) {
		task.run();
	}

	/**
	 * Runs the task as the tenant, then restores the tenant before. A checked exception of the task
	 * comes back as an IllegalStateException.
	 */
	public <T> T executeAs(Tenant tenant, Callable<T> task) {
		var was = current.get();
		current.set(tenant);
		try {
			return task.call();
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new IllegalStateException(e.getMessage(), e);
		} finally {
			current.set(was);
		}
	}

	public <T> T asSystem(Callable<T> task) {
		return executeAs(systemTenant, task);
	}

	public void asSystem(Runnable task) {
		executeAs(systemTenant, () -> {
			task.run();
			return null;
		});
	}

	/**
	 * Runs the task as the tenant and, for PermissionService, the user.
	 */
	public void asUser(Tenant tenant, User user, Runnable task) {
		executeAs(tenant, () -> permissionService.as(user, () -> {
			task.run();
			return null;
		}));
	}
}
