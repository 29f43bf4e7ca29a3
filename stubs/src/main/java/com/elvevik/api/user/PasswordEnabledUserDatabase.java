/*
 * Stand-in for the platform that loads these plug-ins: a user database that holds passwords.
 */
package com.elvevik.api.user;

public interface PasswordEnabledUserDatabase extends UserDatabase {
}
