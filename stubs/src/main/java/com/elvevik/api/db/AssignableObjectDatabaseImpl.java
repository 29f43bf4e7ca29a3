/*
 * Stand-in for the platform that loads these plug-ins: assigned objects from the tenant's objects in
 * memory. One bean serves every type argument.
 */
package com.elvevik.api.db;

import com.elvevik.api.repository.AssignableUUIDEntity;
import com.elvevik.api.repository.NamedAssignableUUIDEntity;
import com.elvevik.api.role.Role;
import com.elvevik.api.role.RoleService;
import com.elvevik.api.user.User;

import com.elvevik.api.template.SortOrder;

import java.util.Collection;
import java.util.Comparator;
import java.util.stream.StreamSupport;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AssignableObjectDatabaseImpl<T> implements AssignableObjectDatabase<T> {

	@Autowired
	private TenantAwareObjectDatabase<T> objectDatabase;

	@Autowired
	private RoleService roleService;

	@Override
	public Iterable<T> getAssignedObjects(Class<T> clazz, User principal) {
		return objectDatabase.searchObjects(clazz).stream().filter(o -> o instanceof AssignableUUIDEntity a
				? assigned(principal, a.getUsers(), a.getRoles())
				: o instanceof NamedAssignableUUIDEntity n && assigned(principal, n.getUsers(), n.getRoles())).toList();
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public Iterable<T> getAssignedObjectsA(Class<T> clazz, User principal, SortOrder order, String column,
			SearchField... fields) {
		Comparator<T> byColumn = Comparator.comparing(o -> (Comparable) SearchField.read(o, column),
				Comparator.nullsLast(Comparator.naturalOrder()));
		return StreamSupport.stream(getAssignedObjects(clazz, principal).spliterator(), false)
				.filter(o -> SearchField.matchesAll(o, fields))
				.sorted(order == SortOrder.DESC ? byColumn.reversed() : byColumn).toList();
	}

	@Override
	public T getObject(Class<T> clazz, SearchField... fields) {
		return objectDatabase.get(clazz, fields);
	}

	private boolean assigned(User principal, Collection<User> users, Collection<Role> roles) {
		return users.stream().anyMatch(u -> u.getUuid().equals(principal.getUuid())) || roleService.hasRole(principal, roles);
	}
}
