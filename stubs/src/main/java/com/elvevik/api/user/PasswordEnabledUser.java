/*
 * Stand-in for the platform that loads these plug-ins: a user that holds a password, with the
 * short hash of part of it that tells one password from another.
 */
package com.elvevik.api.user;

public interface PasswordEnabledUser {

	String getPasswordPartHash();
}
