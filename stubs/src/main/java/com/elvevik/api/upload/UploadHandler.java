/*
 * Stand-in for the platform that loads these plug-ins: takes forms posted to
 * /upload/{URI name}/..., with their fields and files.
 */
package com.elvevik.api.upload;

import com.elvevik.api.session.SessionTimeoutException;
import com.elvevik.api.session.UnauthorizedException;

import java.io.IOException;
import java.util.Map;

public interface UploadHandler {

	void handleUpload(String handlerName, String uri, Map<String, String[]> parameters, UploadIterator uploads)
			throws IOException, SessionTimeoutException, UnauthorizedException;

	/**
	 * Whether only signed-in users may post.
	 */
	boolean isSessionRequired();

	String getURIName();
}
