/*
 * Keeps each tenant's users in memory, in a map from tenant UUID to a map from user UUID to user.
 * Every method goes through the current tenant's map, so a user made under one tenant cannot be
 * seen from another. Usernames are compared without regard to case, both when a user is created
 * and when one is looked up. Password hashing is left to the parent class, which reads and stores
 * the hash through the two protected hooks at the end.
 */
package com.elvevik.plugins.builtin;

import com.elvevik.api.entity.ObjectNotFoundException;
import com.elvevik.api.tenant.TenantService;
import com.elvevik.api.user.PasswordEnabledUserDatabaseImpl;
import com.elvevik.api.user.User;

import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;
import org.pf4j.Extension;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Local users of each tenant, asked before any other user database.
 */
@Extension
public class BuiltinUserDatabaseImpl extends PasswordEnabledUserDatabaseImpl implements BuiltinUserDatabase {

	@Autowired
	private TenantService tenantService;

	/**
	 * Both levels are concurrent maps, so reads and removals take no lock.
	 */
	private final Map<String, Map<String, BuiltinUser>> usersByTenant = new ConcurrentHashMap<>();

	private Map<String, BuiltinUser> users() {
		// Makes an empty map the first time a tenant is seen, so callers never get null.
		return usersByTenant.computeIfAbsent(tenantService.getCurrentTenant().getUuid(), k -> new ConcurrentHashMap<>());
	}

	/**
	 * The arguments are those of UserDatabase.createUser: username, display name, e-mail, password
	 * (none where null) and whether it must be changed at the next sign-in.
	 */
	@Override
	public synchronized BuiltinUser createUser(String username, String name, String email, char[] password,
			boolean passwordChangeRequired) {
		if (StringUtils.isBlank(username)) {
			throw new IllegalArgumentException("A username is required");
		}
		// This is a linear scan: "Bob" is refused while "bob" exists. Because the method is
		// synchronized, two simultaneous creates of one name cannot both pass this check.
		if (users().values().stream().anyMatch(u -> u.getUsername().equalsIgnoreCase(username))) {
			throw new IllegalStateException("User " + username + " already exists");
		}
		var user = new BuiltinUser();
		user.setUsername(username);
		user.setName(name);
		user.setEmail(email);
		// A null password stores no hash and leaves the change-required flag unset.
		if (password != null) {
			setPassword(user, password, passwordChangeRequired);
		}
		// The entry is keyed by the user's UUID, which getUserByUUID and deleteUser look up.
		users().put(user.getUuid(), user);
		return user;
	}

	@Override
	public void deleteUser(BuiltinUser user) {
		users().remove(user.getUuid());
	}

	@Override
	public void deleteUser(User user) {
		deleteUser((BuiltinUser) user);
	}

	@Override
	public Iterable<User> allObjects() {
		// Returns a copy, so a caller that is iterating is not affected by later creates or
		// deletes.
		return new ArrayList<>(users().values());
	}

	@Override
	public User findUser(String username) {
		// An unknown name gets the same message as a wrong password, so the message does not
		// reveal which one failed.
		return users().values().stream().filter(u -> u.getUsername().equalsIgnoreCase(username)).findFirst()
				.orElseThrow(() -> new ObjectNotFoundException("Bad username or password"));
	}

	@Override
	public User getUserByUUID(String uuid) {
		var user = users().get(uuid);
		if (user == null) {
			throw new ObjectNotFoundException("No user " + uuid);
		}
		return user;
	}

	@Override
	public void registerLogin(User user) {
		user.setLastLogin(new Date());
	}

	@Override
	public Integer weight() {
		// This is the lowest int, so in an ascending order by weight it comes before every other
		// database.
		return Integer.MIN_VALUE;
	}

	@Override
	protected String getPasswordHash(User user) {
		return ((BuiltinUser) user).getPasswordHash();
	}

	@Override
	protected void storePasswordHash(User user, String hash, boolean passwordChangeRequired) {
		((BuiltinUser) user).setPasswordHash(hash);
		((BuiltinUser) user).setPasswordChangeRequired(passwordChangeRequired);
	}
}
