/*
 * Serves GET /app/api/run/{executionId} as JSON. It returns the next FeedbackService message for
 * that execution, wrapped as a successful FeedbackRequestStatus. Execution ids are registered with
 * the same service by RunPage before a job is scheduled.
 */
package com.elvevik.plugins.automation;

import com.elvevik.api.json.RequestStatus;
import com.elvevik.api.json.RequestStatusImpl;
import com.elvevik.api.permissions.AccessDeniedException;
import com.elvevik.api.servlet.PluginController;
import com.elvevik.api.session.UnauthorizedException;
import com.elvevik.api.tasks.FeedbackService;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.pf4j.Extension;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

@Extension
@Controller
public class ExecutionController implements PluginController {

	@Autowired
	private FeedbackService feedbackService;
	
	@ResponseStatus(value = HttpStatus.OK)
	@ResponseBody
	@RequestMapping(value = "/app/api/run/{executionId}", 
			produces = { MediaType.APPLICATION_JSON_VALUE }, 
			method = RequestMethod.GET)
	public RequestStatus process(HttpServletRequest request, 
			HttpServletResponse response, 
			@PathVariable String executionId) throws IOException, AccessDeniedException, UnauthorizedException {
		
		try {
			// nextMessage can throw InterruptedException. That case is turned into an unsuccessful
			// status carrying the exception message, not an HTTP error, so the response stays 200
			// as declared.
			return new FeedbackRequestStatus(feedbackService.nextMessage(executionId));
		} catch(InterruptedException e) {
			return new RequestStatusImpl(false, e.getMessage());
		}

	}
}
