/*
 * Receives uploaded package files for the "package" upload URI and requires a signed-in session.
 * Each upload, in iteration order, is copied to a temporary file, and that file is passed to
 * JaulService.updateFrom. Success feedback is posted only after every upload has been applied. A
 * failure stops the loop, and uploads handled before it stay applied.
 */
package com.elvevik.plugins.jaul.ui;

import com.elvevik.api.permissions.AuthenticatedService;
import com.elvevik.api.session.SessionTimeoutException;
import com.elvevik.api.session.UnauthorizedException;
import com.elvevik.api.ui.Feedback;
import com.elvevik.api.upload.UploadHandler;
import com.elvevik.api.upload.UploadIterator;
import com.elvevik.plugins.jaul.JaulService;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class PackageUploadHandler extends AuthenticatedService implements UploadHandler {

	static Logger log = LoggerFactory.getLogger(PackageUploadHandler.class);
	
	@Autowired
	private JaulService jaulService; 
	
	@Override
	public boolean isSessionRequired() {
		return true;
	}

	@Override
	public String getURIName() {
		return "package";
	}

	@Override
	public void handleUpload(String handlerName, String uri, Map<String, String[]> parameters,
			UploadIterator uploads) throws IOException, SessionTimeoutException, UnauthorizedException {
		
		try {
			// The lambda cannot throw checked exceptions, so each IOException is wrapped unchecked
			// and then rethrown unchanged by the catch below.
			uploads.forEachRemaining(u -> { 
				try {
					// The uploaded filename becomes the temp file suffix, so the file keeps its
					// original extension.
					var tempfile = Files.createTempFile("jaul", u.getFilename());
					try(var in = u.openStream()) {
						try(var out = Files.newOutputStream(tempfile)) {
							in.transferTo(out);
						}
					}
				
					jaulService.updateFrom(tempfile);
				} catch (IOException e) {
					throw new UncheckedIOException(e.getMessage(), e);
				}
			});

			Feedback.success("jaul", "info.packageUploaded");
		}
		catch(UncheckedIOException ioe) {
			throw ioe;
		}
		catch(RuntimeException re) {
			throw re;
		}
		catch(Throwable e) {
			log.error("Failed to upload package", e);
			throw new IOException(e.getMessage(), e);
		}
	}

}
