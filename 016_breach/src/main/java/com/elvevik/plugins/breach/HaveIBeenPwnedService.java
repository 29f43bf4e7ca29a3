/*
 * Contract for checking a user's password against breach data and for deciding, from a password or
 * a stored hash, whether a new check is due.
 */
package com.elvevik.plugins.breach;

import com.elvevik.api.user.User;

public interface HaveIBeenPwnedService {

	/**
	 * Serves both as the licensed feature name and as the enablement key.
	 */
	final static String FEATURE = "Password Breach Checking";
	
	void verifyPasswordIsPwned(User user, String password) throws PasswordBreachedException;

	boolean requiresPasswordCheckFromPasswordHash(User user, String passwordHash);

	boolean requiresPasswordCheckFromFullPassword(User user, String password);
}
