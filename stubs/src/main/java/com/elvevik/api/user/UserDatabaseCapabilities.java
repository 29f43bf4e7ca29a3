/*
 * Stand-in for the platform that loads these plug-ins: what a user database can do.
 */
package com.elvevik.api.user;

public enum UserDatabaseCapabilities {
	CREATE, UPDATE, DELETE, LOGON, MODIFY_PASSWORD
}
