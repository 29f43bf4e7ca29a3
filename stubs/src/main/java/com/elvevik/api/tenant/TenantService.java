/*
 * Stand-in for the platform that loads these plug-ins: the tenants, and the current tenant of each
 * thread (the system tenant where none is set). There is no setup mode: setup counts as complete.
 */
package com.elvevik.api.tenant;

import com.elvevik.api.app.App;
import com.elvevik.api.permissions.PermissionService;
import com.elvevik.api.user.User;

import java.util.List;
import java.util.UUID;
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

	/**
	 * The name of the user a username names (the username itself: users are named alike in every
	 * tenant).
	 */
	public String resolveUserName(String username) {
		return username;
	}

	public Tenant getSystemTenant() {
		return systemTenant;
	}

	public List<Tenant> allObjects() {
		return List.copyOf(tenants);
	}

	/**
	 * The tenant of that domain, else the system tenant.
	 */
	public Tenant getTenantByDomainOrDefault(String domain) {
		return tenants.stream().filter(t -> t.getDomain() != null && t.getDomain().equalsIgnoreCase(domain)).findFirst()
				.orElse(systemTenant);
	}

	/**
	 * Keeps the tenant's changed details (tenants live in memory, so a known tenant is kept as it is).
	 */
	public void saveOrUpdate(Tenant tenant) {
		if (tenants.stream().noneMatch(t -> t.getUuid().equals(tenant.getUuid()))) {
			tenants.add(tenant);
		}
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

	/**
	 * Makes the tenant current on this thread until the context is closed (the tenant before comes
	 * back).
	 */
	public TenantContext tenant(Tenant tenant) {
		var was = current.get();
		current.set(tenant);
		return () -> current.set(was);
	}

	/**
	 * A tenant's time on a thread, ended by close.
	 */
	public interface TenantContext extends AutoCloseable {

		@Override
		void close();
	}

	public void executeAs(Tenant tenant, Runnable task) {
		executeAs(tenant, () -> {
			task.run();
			return null;
		});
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

	/**
	 * Makes a tenant and sets it up with the TenantAware beans (as the tenant, newSchema true). Where
	 * one of them fails, the tenant is taken away again and the failure reaches the caller.
	 */
	public Tenant createTenant(String name, String domain, TenantDatabase database) {
		var tenant = new Tenant(UUID.randomUUID().toString(), name, domain, false);
		tenant.setDatabase(database);
		tenants.add(tenant);
		try {
			for (var bean : App.beans(TenantAware.class)) {
				executeAs(tenant, () -> {
					bean.initializeTenant(tenant, true);
					return null;
				});
			}
		} catch (RuntimeException e) {
			tenants.remove(tenant);
			throw e;
		}
		return tenant;
	}

	/**
	 * Tells the TenantAware beans (as the tenant), then takes the tenant away.
	 */
	public void deleteTenant(Tenant tenant) {
		if (tenant.isSystem()) {
			throw new IllegalArgumentException("The system tenant cannot be deleted");
		}
		for (var bean : App.beans(TenantAware.class)) {
			executeAs(tenant, () -> {
				bean.deleteTenant(tenant);
				return null;
			});
		}
		tenants.remove(tenant);
	}
}
