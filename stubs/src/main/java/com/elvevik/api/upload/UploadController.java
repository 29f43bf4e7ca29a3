/*
 * Stand-in for the platform that loads these plug-ins: POST /upload/{name}/** (a multipart form)
 * hands the form's files to the UploadHandler of that name. The answer is a RequestStatus whose
 * message is the first message the handler left (Feedback), or the failure's.
 */
package com.elvevik.api.upload;

import com.elvevik.api.app.App;
import com.elvevik.api.i18n.I18nService;
import com.elvevik.api.json.RequestStatus;
import com.elvevik.api.json.RequestStatusImpl;
import com.elvevik.api.permissions.AccessDeniedException;
import com.elvevik.api.session.SessionUtils;
import com.elvevik.api.session.UnauthorizedException;
import com.elvevik.api.ui.Feedback;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Locale;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;

@Controller
public class UploadController {

	@Autowired
	private SessionUtils sessionUtils;

	@Autowired
	private I18nService i18nService;

	@PostMapping("/upload/{name}/**")
	public ResponseEntity<RequestStatus> upload(@PathVariable String name, HttpServletRequest request)
			throws IOException, ServletException {
		var handler = App.beans(UploadHandler.class).stream().filter(h -> name.equals(h.getURIName())).findFirst();
		if (handler.isEmpty()) {
			return status(HttpStatus.NOT_FOUND, "No upload handler " + name);
		}
		if (handler.get().isSessionRequired() && sessionUtils.getCurrentSession() == null) {
			return status(HttpStatus.UNAUTHORIZED, "Not signed in");
		}
		var uri = request.getRequestURI().substring(("/upload/" + name).length()).replaceFirst("^/", "");
		var posted = String.valueOf(request.getContentType()).startsWith("multipart/") ? request.getParts()
				: java.util.List.<jakarta.servlet.http.Part>of();
		var parts = posted.stream().filter(p -> p.getSubmittedFileName() != null).iterator();
		UploadIterator uploads = new UploadIterator() {

			@Override
			public boolean hasNext() {
				return parts.hasNext();
			}

			@Override
			public Upload next() {
				var part = parts.next();
				return new Upload() {

					@Override
					public String getFilename() {
						return part.getSubmittedFileName();
					}

					@Override
					public InputStream openStream() throws IOException {
						return part.getInputStream();
					}
				};
			}
		};
		try {
			handler.get().handleUpload(name, uri, request.getParameterMap(), uploads);
		} catch (UnauthorizedException e) {
			return status(HttpStatus.UNAUTHORIZED, e.getMessage());
		} catch (AccessDeniedException e) {
			return status(HttpStatus.FORBIDDEN, e.getMessage());
		} catch (IOException | UncheckedIOException e) {
			return status(HttpStatus.BAD_REQUEST, e.getMessage());
		}
		var message = Feedback.take().stream().findFirst()
				.map(m -> i18nService.format(m.bundle(), Locale.getDefault(), m.key(), m.args())).orElse(null);
		return ResponseEntity.ok(new RequestStatusImpl(true, message));
	}

	private static ResponseEntity<RequestStatus> status(HttpStatus status, String message) {
		return ResponseEntity.status(status).body(new RequestStatusImpl(false, message));
	}
}
