/*
 * Stand-in for the platform that loads these plug-ins: the stored authentication policies of the
 * current tenant. A policy applies to the users of its roles (to everyone where it names none or
 * the everyone role); of a kind, the policy of least weight that applies is in force.
 */
package com.elvevik.api.auth;

import com.elvevik.api.permissions.PermissionService;
import com.elvevik.api.role.RoleService;
import com.elvevik.api.user.User;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;

import com.elvevik.api.db.TenantAwareObjectDatabase;
import com.elvevik.api.entity.ObjectNotFoundException;

import java.util.Comparator;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class AuthenticationPolicyService {

	@Autowired
	private TenantAwareObjectDatabase<AuthenticationPolicy> database;

	@Autowired
	private PermissionService permissionService;

	@Autowired
	private RoleService roleService;

	private BiFunction<User, List<AuthenticationPolicy>, List<AuthenticationPolicy>> resolver = (user, policies) -> policies;

	/**
	 * Decides from the stored policies those in force for a user.
	 */
	public void setResolver(BiFunction<User, List<AuthenticationPolicy>, List<AuthenticationPolicy>> resolver) {
		this.resolver = resolver;
	}

	/**
	 * The policies in force for the user (none: a visitor not yet known): those the resolver
	 * decides that apply to the user.
	 */
	private List<AuthenticationPolicy> inForce(User user) {
		return resolver.apply(user, new ArrayList<>(database.searchObjects(AuthenticationPolicy.class))).stream()
				.filter(p -> p.getRoles().isEmpty()
						|| p.getRoles().stream().anyMatch(r -> roleService.getEveryoneRole().getUuid().equals(r.getUuid()))
						|| user != null && roleService.hasRole(user, p.getRoles()))
				.toList();
	}

	/**
	 * The stored policy of the kind with the least weight in force for the current user; for the
	 * login policy, where none is stored, one with no authenticators.
	 *
	 * @throws ObjectNotFoundException where none of another kind is stored
	 */
	public <T extends AuthenticationPolicy> T getDefaultPolicy(Class<T> clazz) {
		var policies = inForce(permissionService.getCurrentUser());
		var found = policies.stream().filter(clazz::isInstance).map(clazz::cast)
				.min(Comparator.comparing(p -> p.getWeight() == null ? 0 : p.getWeight()));
		if (found.isEmpty() && clazz == LoginAuthenticationPolicy.class) {
			return clazz.cast(new LoginAuthenticationPolicy());
		}
		return found.orElseThrow(() -> new ObjectNotFoundException("No " + clazz.getSimpleName() + " is set up"));
	}

	/**
	 * The stored policy of the resource key with the least weight in force for the current user.
	 *
	 * @throws ObjectNotFoundException where none is stored
	 */
	public AuthenticationPolicy getDefaultPolicy(String resourceKey) {
		return inForce(permissionService.getCurrentUser()).stream().filter(p -> p.getResourceKey().equals(resourceKey))
				.min(Comparator.comparing(p -> p.getWeight() == null ? 0 : p.getWeight()))
				.orElseThrow(() -> new ObjectNotFoundException("No " + resourceKey + " is set up"));
	}

	/**
	 * The policy of the kind in force for the user (from the address given), as getDefaultPolicy
	 * decides it but for the policies excluded, or null where none is stored.
	 */
	public <T extends AuthenticationPolicy> T getAssignedPolicy(User user, String remoteAddress, Class<T> clazz,
			AuthenticationPolicy[] excluded) {
		return inForce(user).stream().filter(clazz::isInstance).map(clazz::cast)
				.filter(p -> java.util.Arrays.stream(excluded).noneMatch(e -> e.getUuid().equals(p.getUuid())))
				.min(Comparator.comparing(p -> p.getWeight() == null ? 0 : p.getWeight())).orElse(null);
	}

	public boolean hasPolicy(String resourceKey) {
		return database.searchObjects(AuthenticationPolicy.class).stream().anyMatch(p -> p.getResourceKey().equals(resourceKey));
	}

	public void saveOrUpdate(AuthenticationPolicy policy) {
		database.saveOrUpdate(policy);
	}
}
