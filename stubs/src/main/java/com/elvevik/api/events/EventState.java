/*
 * Stand-in for the platform that loads these plug-ins: the outcome an event reports.
 */
package com.elvevik.api.events;

public enum EventState {
	SUCCESS, WARNING, FAILURE
}
