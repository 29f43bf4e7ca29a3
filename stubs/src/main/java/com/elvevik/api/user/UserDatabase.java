/*
 * Stand-in for the platform that loads these plug-ins: a source of users that can sign in.
 */
package com.elvevik.api.user;

import com.elvevik.api.app.App;
import com.elvevik.api.entity.ObjectNotFoundException;
import com.elvevik.api.template.ObjectTemplate;
import com.elvevik.api.template.TemplateService;

import java.util.Date;
import java.util.List;
import java.util.Set;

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

	// What follows: members some databases have; the others do without them.

	default void createUser(User user, char[] password, boolean passwordChangeRequired) {
		throw new UnsupportedOperationException();
	}

	default User createUser(String name, String email, String companyName) {
		throw new UnsupportedOperationException();
	}

	default void updateUser(User user) {
		throw new UnsupportedOperationException();
	}

	default void enableUser(User user) {
		throw new UnsupportedOperationException();
	}

	default void disableUser(User user) {
		throw new UnsupportedOperationException();
	}

	default ObjectTemplate getUserTemplate() {
		return App.bean(TemplateService.class).get("users");
	}

	default Class<? extends User> getUserClass() {
		return User.class;
	}

	default boolean isDatabaseUser(User user) {
		return getUserClass().isInstance(user);
	}

	default Set<UserDatabaseCapabilities> getCapabilities() {
		return Set.of();
	}

	default boolean isRegisteredEmail(String email) {
		try {
			findUser(email);
			return true;
		} catch (ObjectNotFoundException e) {
			return false;
		}
	}

	default boolean canChangePassword(User user) {
		return hasPassword(user);
	}

	default Date getPasswordExpiry(User user) {
		return null;
	}
}
