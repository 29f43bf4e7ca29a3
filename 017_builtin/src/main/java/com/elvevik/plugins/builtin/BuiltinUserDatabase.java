/*
 * Declares a user store extending PasswordEnabledUserDatabase with create, delete and list
 * operations on its users.
 */
package com.elvevik.plugins.builtin;

import com.elvevik.api.user.PasswordEnabledUserDatabase;
import com.elvevik.api.user.User;

public interface BuiltinUserDatabase extends PasswordEnabledUserDatabase {

	BuiltinUser createUser(String username, String email, String password,
			char[] passwordToCharArray, boolean isBuiltinDatabase);

	void deleteUser(BuiltinUser user);

	/**
	 * Yields the base User type, although users are created and deleted as BuiltinUser.
	 */
	Iterable<User> allObjects();

}
