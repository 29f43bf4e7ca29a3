/*
 * Possible states of a user's answer to a tool authorization request.
 */
package com.elvevik.plugins.ai.chat;

public enum AuthorizationAnswer {

	UNANSWERED,
	APPROVED_ONCE,
	APPROVED_IN_SESSION,
	REJECTED
}
