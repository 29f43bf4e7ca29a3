/*
 * Stand-in for the platform that loads these plug-ins: the user of the current thread and what it
 * may do. The current user is the one set by as(...), else the signed-in user of the request, else
 * (no request at all) the system user. The system user and the user "admin" hold every permission;
 * other users hold those of the stored roles given to them (or to all users).
 */
package com.elvevik.api.permissions;

import com.elvevik.api.app.App;
import com.elvevik.api.role.RoleService;
import com.elvevik.api.servlet.Request;
import com.elvevik.api.session.SessionUtils;
import com.elvevik.api.user.User;

import java.util.concurrent.Callable;
import java.util.stream.StreamSupport;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class PermissionService {

	public static final String ADMINISTRATOR = "admin";

	private static final User SYSTEM_USER = new User();

	static {
		SYSTEM_USER.setUuid("system");
		SYSTEM_USER.setUsername("system");
		SYSTEM_USER.setName("System");
	}

	private final ThreadLocal<User> current = new ThreadLocal<>();

	private final java.util.Set<String> customPermissions = java.util.concurrent.ConcurrentHashMap.newKeySet();

	@Autowired
	private SessionUtils sessionUtils;

	public User getSystemUser() {
		return SYSTEM_USER;
	}

	public User getCurrentUser() {
		var user = current.get();
		if (user != null) {
			return user;
		}
		return Request.isAvailable() ? sessionUtils.getCurrentUser() : SYSTEM_USER;
	}

	public boolean hasUserContext() {
		return current.get() != null || sessionUtils.getCurrentUser() != null;
	}

	/**
	 * Runs the task as the user, then restores the user before.
	 */
	public <T> T as(User user, Callable<T> task) {
		var was = current.get();
		current.set(user);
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
	 * Makes the user the current user of this thread until clearUserContext.
	 */
	public void setupUserContext(User user) {
		current.set(user);
	}

	public void clearUserContext() {
		current.remove();
	}

	/**
	 * Runs the task as the system user.
	 */
	public <T> T asSystem(Callable<T> task) {
		return as(SYSTEM_USER, task);
	}

	public boolean hasSystemContext() {
		return current.get() == SYSTEM_USER;
	}

	/**
	 * Acts as the system user on this thread until clearUserContext.
	 */
	public void setupSystemContext() {
		current.set(SYSTEM_USER);
	}

	/**
	 * Acts as the system user on this thread until the context is closed (the user before comes
	 * back).
	 */
	public SystemContext systemContext() {
		var was = current.get();
		current.set(SYSTEM_USER);
		return () -> {
			if (was == null) {
				current.remove();
			} else {
				current.set(was);
			}
		};
	}

	/**
	 * The system user's time on a thread, ended by close.
	 */
	public interface SystemContext extends AutoCloseable {

		@Override
		void close();
	}

	public void as(User user, Runnable task) {
		as(user, () -> {
			task.run();
			return null;
		});
	}

	/**
	 * Makes a permission known (only administrators hold it here).
	 */
	public void registerCustomPermission(String permission) {
		customPermissions.add(permission);
	}

	public boolean isAdministrator() {
		return isAdministrator(getCurrentUser());
	}

	public boolean isAdministrator(User user) {
		return user != null && (user == SYSTEM_USER || ADMINISTRATOR.equals(user.getUsername()));
	}

	public void assertAdministrator() {
		if (!isAdministrator()) {
			throw new AccessDeniedException("Administrators only");
		}
	}

	public void assertRead(String resourceKey) {
		assertPermission(resourceKey + ".read");
	}

	public void assertWrite(String resourceKey) {
		assertPermission(resourceKey + ".update");
	}

	/**
	 * Refused unless the current user holds every one of the permissions.
	 */
	public void assertAllPermission(String... permissions) {
		for (var permission : permissions) {
			assertPermission(permission);
		}
	}

	public void assertPermission(String permission) {
		var user = getCurrentUser();
		if (!isAdministrator() && (user == null || StreamSupport.stream(App.bean(RoleService.class).allObjects().spliterator(), false)
				.noneMatch(r -> r.getPermissions().contains(permission)
						&& (r.isAllUsers() || r.getUsers().stream().anyMatch(u -> u.getUuid().equals(user.getUuid())))))) {
			throw new AccessDeniedException("No permission " + permission);
		}
	}
}
