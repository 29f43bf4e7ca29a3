/*
 * Stand-in for the platform that loads these plug-ins: a JSON answer saying whether a request
 * succeeded, with a message.
 */
package com.elvevik.api.json;

public interface RequestStatus {

	boolean isSuccess();

	String getMessage();
}
