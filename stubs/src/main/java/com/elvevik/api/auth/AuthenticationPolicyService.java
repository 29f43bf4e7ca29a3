/*
 * Stand-in for the platform that loads these plug-ins: the stored authentication policies of the
 * current tenant. The stand-in has one role, everyone's, so a policy's roles narrow nothing: of a
 * kind, the policy of least weight is in force.
 */
package com.elvevik.api.auth;

import com.elvevik.api.permissions.PermissionService;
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

	private BiFunction<User, List<AuthenticationPolicy>, List<AuthenticationPolicy>> resolver = (user, policies) -> policies;

	/**
	 * Decides from the stored policies those in force for a user.
	 */
	public void setResolver(BiFunction<User, List<AuthenticationPolicy>, List<AuthenticationPolicy>> resolver) {
		this.resolver = resolver;
	}

	/**
	 * The stored policy of the kind with the least weight; for the login policy, where none is
	 * stored, one with no authenticators.
	 *
	 * @throws ObjectNotFoundException where none of another kind is stored
	 */
	public <T extends AuthenticationPolicy> T getDefaultPolicy(Class<T> clazz) {
		var policies = resolver.apply(permissionService.getCurrentUser(),
				new ArrayList<>(database.searchObjects(AuthenticationPolicy.class)));
		var found = policies.stream().filter(clazz::isInstance).map(clazz::cast)
				.min(Comparator.comparing(p -> p.getWeight() == null ? 0 : p.getWeight()));
		if (found.isEmpty() && clazz == LoginAuthenticationPolicy.class) {
			return clazz.cast(new LoginAuthenticationPolicy());
		}
		return found.orElseThrow(() -> new ObjectNotFoundException("No " + clazz.getSimpleName() + " is set up"));
	}

	/**
	 * The stored policy of the resource key with the least weight.
	 *
	 * @throws ObjectNotFoundException where none is stored
	 */
	public AuthenticationPolicy getDefaultPolicy(String resourceKey) {
		return resolver.apply(permissionService.getCurrentUser(), new ArrayList<>(database.searchObjects(AuthenticationPolicy.class)))
				.stream().filter(p -> p.getResourceKey().equals(resourceKey))
				.min(Comparator.comparing(p -> p.getWeight() == null ? 0 : p.getWeight()))
				.orElseThrow(() -> new ObjectNotFoundException("No " + resourceKey + " is set up"));
	}

	/**
	 * The policy of the kind in force for the user (from the address given), as getDefaultPolicy
	 * decides it but for the policies excluded, or null where none is stored.
	 */
	public <T extends AuthenticationPolicy> T getAssignedPolicy(User user, String remoteAddress, Class<T> clazz,
			AuthenticationPolicy[] excluded) {
		return resolver.apply(user, new ArrayList<>(database.searchObjects(AuthenticationPolicy.class))).stream()
				.filter(clazz::isInstance).map(clazz::cast)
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
