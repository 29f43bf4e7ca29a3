/*
 * Serves JSON endpoints under /app/api for software updates: listing update branches, starting an
 * update, starting an update check and reading the current update state. The start and check
 * endpoints first set up a user context and then call the service. They return the same state that
 * the state endpoint gives, and they clear the context in a finally block. Starting an update uses
 * the existing user context if there is one. Otherwise it uses the authenticated user only if that
 * user is an administrator.
 */
package com.elvevik.plugins.jaul;

import com.elvevik.api.auth.AuthenticationService;
import com.elvevik.api.auth.AuthenticationState;
import com.elvevik.api.entity.ObjectException;
import com.elvevik.api.json.BootstrapTableResult;
import com.elvevik.api.permissions.AccessDeniedException;
import com.elvevik.api.permissions.AuthenticatedContext;
import com.elvevik.api.permissions.AuthenticatedController;
import com.elvevik.api.permissions.PermissionService;
import com.elvevik.api.repository.RepositoryException;
import com.elvevik.api.ui.NamePairValue;
import com.elvevik.plugins.jaul.JaulService.UpdatesState;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;

import javax.lang.model.UnknownEntityException;

import org.pf4j.Extension;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

@Extension
@Controller
public class JaulAuthenticatedController extends AuthenticatedController {

	@Autowired
	private JaulService jaulService;
	
	@Autowired
	private AuthenticationService authenticationService;
	
	@Autowired
	private PermissionService permissionService; 
	
	@RequestMapping(value = "/app/api/update-branches", method = RequestMethod.GET, produces = { MediaType.APPLICATION_JSON_VALUE })
	@ResponseBody
	@ResponseStatus(code = HttpStatus.OK)
	@AuthenticatedContext
	public BootstrapTableResult<NamePairValue> doBranches(HttpServletRequest request, HttpServletResponse response) throws Exception {
		// Each branch name is used as both the label and the value of its pair. The stream's
		// unmodifiable list is copied into an ArrayList so that an entry can be inserted below.
		var l = new ArrayList<NamePairValue>(jaulService.getBranches().stream().map(
				s -> new NamePairValue(s, s))
				.toList());
		// Index 0 puts "Default" first in the list. Its empty value is what the branch field
		// stores when no explicit branch is chosen.
		l.add(0, new NamePairValue("Default", ""));
		return new BootstrapTableResult<NamePairValue>(l);
	}
	
	@RequestMapping(value = "/app/api/start-update", method = RequestMethod.GET, produces = { MediaType.APPLICATION_JSON_VALUE })
	@ResponseBody
	@ResponseStatus(code = HttpStatus.OK)
	public UpdatesState doUpdate(HttpServletRequest request, HttpServletResponse response) throws Exception {
		
		// This endpoint has no @AuthenticatedContext, so it resolves the acting user itself,
		// preferring a context that is already established.
		if(hasUserContext()) {
			setupUserContext(getCurrentUser());
		}
		else {
			AuthenticationState authState =  authenticationService.getCurrentState();
			// A user who is not an administrator gets AccessDeniedException before update() runs,
			// so no update is started and no context is set up to clear.
			if(permissionService.isAdministrator(authState.getUser())) {
				setupUserContext(authState.getUser());
			}
			else
				throw new AccessDeniedException();
		}
		
		// The finally block clears the context whether update() or the state read returns or
		// throws. The response is the state read right after update() returns.
		try {
			jaulService.update();
			return doReady(request, response);
		}
		finally {
			clearUserContext();
		}
	}
	
	@RequestMapping(value = "/app/api/update-check", method = RequestMethod.GET, produces = { MediaType.APPLICATION_JSON_VALUE })
	@ResponseBody
	@ResponseStatus(code = HttpStatus.OK)
	public UpdatesState doUpdateCheck(HttpServletRequest request, HttpServletResponse response) throws RepositoryException, UnknownEntityException, ObjectException, IOException {
		
		// Unlike the start endpoint, this uses getCurrentUser() without a fallback or an
		// administrator check.
		setupUserContext(getCurrentUser());
		try {
			jaulService.check();
			return doReady(request, response);
		}
		finally {
			clearUserContext();
		}
	}
	
	@RequestMapping(value = "/app/api/update-state", method = RequestMethod.GET, produces = { MediaType.APPLICATION_JSON_VALUE })
	@ResponseBody
	@ResponseStatus(code = HttpStatus.OK)
	public UpdatesState doReady(HttpServletRequest request, HttpServletResponse response) throws RepositoryException, UnknownEntityException, ObjectException, IOException {
		
		// Reads the service state without setting up any user context. The other endpoints reuse
		// this method for their response bodies.
		return jaulService.getState();
	}
}
