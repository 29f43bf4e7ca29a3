/*
 * Stand-in for the platform that loads these plug-ins: a source of users that can sign in.
 */
package com.elvevik.api.user;

import java.util.List;

public interface UserDatabase {

	User createUser(String username, String name, String email, char[] password, boolean passwordChangeRequired);

	void deleteUser(User user);

	/**
	 * @throws com.elvevik.api.entity.ObjectNotFoundException where the database has no such user
	 */
	User findUser(String username);

	User getUserByUUID(String uuid);

	void setPassword(User user, char[] password, boolean passwordChangeRequired);

	boolean verifyPassword(User user, char[] password);

	boolean hasPassword(User user);

	void registerLogin(User user);

	/**
	 * The users the database can list (none, unless it says otherwise).
	 */
	default Iterable<User> allObjects() {
		return List.of();
	}

	/**
	 * Databases are asked in ascending weight.
	 */
	Integer weight();
}
