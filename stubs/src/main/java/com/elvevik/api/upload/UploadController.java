/*
 * Stand-in for the platform that loads these plug-ins: POST /upload/{URI name}/... hands the
 * posted form to the UploadHandler of that name (401 where it needs a signed-in user and there is
 * none) and answers with a JSON status.
 */
package com.elvevik.api.upload;

import com.elvevik.api.app.App;
import com.elvevik.api.json.RequestStatusImpl;
import com.elvevik.api.session.SessionUtils;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class UploadController {

	@Autowired
	private SessionUtils sessionUtils;

	@PostMapping("/upload/**")
	public ResponseEntity<RequestStatusImpl> upload(HttpServletRequest request) throws IOException, ServletException {
		var uri = request.getRequestURI().substring("/upload/".length());
		var name = StringUtils.substringBefore(uri, "/");
		var handler = App.beans(UploadHandler.class).stream().filter(h -> h.getURIName().equals(name)).findFirst();
		if (handler.isEmpty()) {
			return ResponseEntity.status(HttpStatus.NOT_FOUND).body(new RequestStatusImpl(false, "No upload handler " + name));
		}
		if (handler.get().isSessionRequired() && sessionUtils.getCurrentSession() == null) {
			return ResponseEntity.status(HttpStatus.UNAUTHORIZED).body(new RequestStatusImpl(false, "Please sign in"));
		}
		var parts = StringUtils.startsWith(request.getContentType(), "multipart/") ? request.getParts() : List.<jakarta.servlet.http.Part>of();
		handler.get().handleUpload(name, uri, request.getParameterMap(), new UploadIterator(parts));
		return ResponseEntity.ok(new RequestStatusImpl(true, null));
	}
}
