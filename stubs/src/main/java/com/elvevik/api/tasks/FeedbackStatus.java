/*
 * Stand-in for the platform that loads these plug-ins: the kind of a progress message.
 */
package com.elvevik.api.tasks;

public enum FeedbackStatus {
	INFO, SUCCESS, ERROR
}
