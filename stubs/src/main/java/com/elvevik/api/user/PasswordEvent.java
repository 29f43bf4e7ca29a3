/*
 * Stand-in for the platform that loads these plug-ins: the base of events about a user's password.
 */
package com.elvevik.api.user;

import com.elvevik.api.events.SystemEvent;

public abstract class PasswordEvent extends SystemEvent {

	private static final long serialVersionUID = 1L;

	protected PasswordEvent(String resourceKey) {
		super(resourceKey);
	}
}
