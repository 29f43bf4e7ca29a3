/*
 * Stand-in for the platform that loads these plug-ins: takes the files posted to
 * /upload/{getURIName()}/... (UploadController).
 */
package com.elvevik.api.upload;

import com.elvevik.api.session.SessionTimeoutException;
import com.elvevik.api.session.UnauthorizedException;

import java.io.IOException;
import java.util.Map;

public interface UploadHandler {

	String getURIName();

	/**
	 * When true, only a signed-in user may post.
	 */
	boolean isSessionRequired();

	/**
	 * uri: the path after /upload/{handlerName}/.
	 */
	void handleUpload(String handlerName, String uri, Map<String, String[]> parameters, UploadIterator uploads)
			throws IOException, SessionTimeoutException, UnauthorizedException;
}
