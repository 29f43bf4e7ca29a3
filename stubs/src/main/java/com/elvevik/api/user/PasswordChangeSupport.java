/*
 * Stand-in for the platform that loads these plug-ins: a user whose password can expire or be
 * due for change.
 */
package com.elvevik.api.user;

import java.util.Date;

public interface PasswordChangeSupport {

	Date getPasswordExpiry();

	boolean getPasswordChangeRequired();
}
