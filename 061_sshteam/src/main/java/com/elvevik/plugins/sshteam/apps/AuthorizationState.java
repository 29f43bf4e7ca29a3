/*
 * States of a push authorization request; only WAITING keeps a waiter polling.
 */
package com.elvevik.plugins.sshteam.apps;

public enum AuthorizationState {
	WAITING, AUTHORIZED, DENIED
}
