/*
 * Upload handler, registered under the URI name "automation", that builds an object from submitted
 * form parameters. It takes the template resource key from the last path segment of the request
 * URI, looks up that template, and passes it with the parameters to the document service. Every
 * failure is reported through the three checked exception types the interface declares.
 */
package com.elvevik.plugins.automation;

import com.elvevik.api.db.DocumentService;
import com.elvevik.api.session.SessionTimeoutException;
import com.elvevik.api.session.UnauthorizedException;
import com.elvevik.api.template.TemplateService;
import com.elvevik.api.template.ValidationException;
import com.elvevik.api.ui.UriRedirect;
import com.elvevik.api.upload.UploadHandler;
import com.elvevik.api.upload.UploadIterator;

import java.io.IOException;
import java.util.Map;

import org.pf4j.Extension;
import org.springframework.beans.factory.annotation.Autowired;

@Extension
public class AutomationFormHandler implements UploadHandler {

	@Autowired
	private TemplateService templateService;
	
	@Autowired
	private DocumentService documentService;
	
	@Override
	public void handleUpload(String handlerName, String uri, Map<String, String[]> parameters, UploadIterator uploads)
			throws IOException, SessionTimeoutException, UnauthorizedException {
		
		try {
			// For a uri ending in /automations, the last segment "automations" becomes the
			// template key. String.split drops trailing empty strings, so a trailing slash still
			// yields that segment.
			String[] pathElements = uri.split("/");
			String resourceKey = pathElements[pathElements.length - 1];
			var template = templateService.get(resourceKey);
			
			documentService.buildObject(template, parameters);
			
		} catch(ValidationException e) {
			throw new IOException(e.getMessage(), e);
		} catch(UriRedirect r) {
			throw new IOException(r.getMessage(), r);
		} catch(Throwable t) {
			// Exceptions the method already declares are rethrown unchanged. Anything else,
			// including unchecked errors, is wrapped in an IOException that keeps its message and
			// cause.
			if(t instanceof IOException) {
				throw (IOException) t;
			}
			if(t instanceof SessionTimeoutException) {
				throw (SessionTimeoutException) t;
			}
			if(t instanceof UnauthorizedException) {
				throw (UnauthorizedException) t;
			}
			throw new IOException(t.getMessage(), t);
		}

	}

	@Override
	public boolean isSessionRequired() {
		// The upload is accepted without an existing session.
		return false;
	}

	@Override
	public String getURIName() {
		return "automation";
	}

}
