/*
 * Stand-in for the platform that loads these plug-ins: the roles of the current tenant; the one role
 * every user holds, and the administration role of the users who are administrators.
 */
package com.elvevik.api.role;

import com.elvevik.api.entity.AbstractUUIDObjectServceImpl;
import com.elvevik.api.entity.ObjectNotFoundException;
import com.elvevik.api.permissions.PermissionService;
import com.elvevik.api.repository.AssignableUUIDEntity;
import com.elvevik.api.user.User;
import com.elvevik.api.user.UserService;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

@Service
public class RoleService extends AbstractUUIDObjectServceImpl<Role> {

	private final Role everyone = new Role();

	public RoleService() {
		everyone.setUuid("everyone");
		everyone.setName("Everyone");
	}

	@Autowired
	@Lazy
	private UserService userService;

	@Autowired
	@Lazy
	private PermissionService permissionService;

	/**
	 * The role every user holds.
	 */
	public Role getEveryoneRole() {
		return everyone;
	}

	@Override
	protected Class<Role> getResourceClass() {
		return Role.class;
	}

	/**
	 * @throws com.elvevik.api.entity.ObjectNotFoundException where the tenant has no such role
	 */
	public Role getRoleByUUID(String uuid) {
		return getObjectByUUID(uuid);
	}

	public Collection<Role> getAdministrationRoles() {
		return List.of(getAdministrationRole());
	}

	public Role getAdministrationRole() {
		var role = new Role();
		role.setUuid("administration");
		role.setName("Administration");
		for (var user : userService.allObjects()) {
			if (permissionService.isAdministrator(user)) {
				role.getUsers().add(user);
			}
		}
		return role;
	}

	/**
	 * The users of the roles (every user for the everyone role; for a role of all users, every user
	 * of its user templates, or of any where it names none). A role given by its UUID alone is the
	 * stored role of that UUID.
	 */
	public Collection<User> getUsersByRoles(Collection<Role> roles) {
		var users = new LinkedHashSet<User>();
		for (var given : roles) {
			var role = stored(given);
			if (everyone.equals(role) || everyone.getUuid().equals(role.getUuid())) {
				userService.allObjects().forEach(users::add);
			} else if (role.isAllUsers()) {
				userService.allObjects().forEach(u -> {
					if (role.getUserTemplates().isEmpty() || role.getUserTemplates().contains(u.getResourceKey())) {
						users.add(u);
					}
				});
			} else {
				users.addAll(role.getUsers());
			}
		}
		return users;
	}

	private Role stored(Role given) {
		if (given.getName() == null && given.getUuid() != null) {
			try {
				return getRoleByUUID(given.getUuid());
			} catch (ObjectNotFoundException e) {
				// a role of no users
			}
		}
		return given;
	}

	/**
	 * Whether the object (with getUsers and getRoles giving UUIDs or names) is assigned to the user:
	 * by the user's UUID, the everyone role, or a role holding the user.
	 */
	@SuppressWarnings("unchecked")
	public boolean isAssigned(Object entity, User user) {
		try {
			var users = (Collection<String>) entity.getClass().getMethod("getUsers").invoke(entity);
			var roles = (Collection<String>) entity.getClass().getMethod("getRoles").invoke(entity);
			if (users != null && (users.contains(user.getUuid()) || users.contains(user.getUsername()))) {
				return true;
			}
			if (roles != null) {
				for (var role : roles) {
					if (everyone.getUuid().equals(role) || everyone.getName().equals(role)) {
						return true;
					}
					if ("administration".equals(role) || "Administration".equals(role)) {
						if (permissionService.isAdministrator(user)) {
							return true;
						}
					}
				}
			}
			return false;
		} catch (ReflectiveOperationException e) {
			return false;
		}
	}

	/**
	 * The users the object reaches (directly and through its roles) that the previous state did not
	 * (assignments), and those the previous state reached and it does not (unassignments).
	 */
	public void compareAssignments(AssignableUUIDEntity object, AssignableUUIDEntity previous, List<User> assignments,
			List<User> unassignments) {
		var now = reached(object);
		var before = previous == null ? new LinkedHashSet<User>() : reached(previous);
		now.stream().filter(u -> before.stream().noneMatch(b -> b.getUuid().equals(u.getUuid()))).forEach(assignments::add);
		before.stream().filter(u -> now.stream().noneMatch(n -> n.getUuid().equals(u.getUuid()))).forEach(unassignments::add);
	}

	private LinkedHashSet<User> reached(AssignableUUIDEntity object) {
		var users = new LinkedHashSet<User>(object.getUsers());
		users.addAll(getUsersByRoles(object.getRoles()));
		return users;
	}

	public boolean hasEveryoneRole(AssignableUUIDEntity entity) {
		return entity.getRoles().stream().anyMatch(r -> everyone.getUuid().equals(r.getUuid()));
	}

	/**
	 * The users of an object's roles and the users it is assigned to.
	 */
	public Collection<User> getUsers(com.elvevik.api.repository.NamedAssignableUUIDEntity entity) {
		var users = new LinkedHashSet<User>(getUsersByRoles(entity.getRoles()));
		users.addAll(entity.getUsers());
		return users;
	}

	public boolean hasRole(User user, Collection<Role> roles) {
		return getUsersByRoles(roles).stream().anyMatch(u -> u.getUuid().equals(user.getUuid()));
	}
}
