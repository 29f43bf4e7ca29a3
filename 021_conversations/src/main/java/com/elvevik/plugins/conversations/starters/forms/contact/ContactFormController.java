/*
 * Handles a contact form submission. It loads the submitted form object from the stash, rejects
 * disposable and free-domain email addresses, and hands the message to FormStarterService to
 * create the user and conversation. Redirects are raised as exceptions, so no path returns
 * normally. Each failure stashes the message again and sends the browser back to
 * /app/ui/contact-form/ followed by the starter UUID.
 */
package com.elvevik.plugins.conversations.starters.forms.contact;

import com.elvevik.api.db.TenantAwareObjectDatabase;
import com.elvevik.api.entity.ObjectException;
import com.elvevik.api.entity.ObjectService;
import com.elvevik.api.permissions.AuthenticatedContext;
import com.elvevik.api.permissions.AuthenticatedController;
import com.elvevik.api.repository.RepositoryException;
import com.elvevik.api.servlet.PluginController;
import com.elvevik.api.servlet.Request;
import com.elvevik.api.template.ValidationException;
import com.elvevik.api.ui.Feedback;
import com.elvevik.api.ui.UriRedirect;
import com.elvevik.plugins.conversations.starters.ConversationStarter;
import com.elvevik.plugins.conversations.starters.forms.ContactFormStarter;
import com.elvevik.plugins.conversations.starters.forms.FormStarterService;
import com.elvevik.plugins.conversations.starters.forms.StarterFormTemplate;
import com.elvevik.plugins.templates.EmailValidation;
import com.elvevik.plugins.templates.EmailVerificationService;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Map;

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

@Controller
@Extension
public class ContactFormController extends AuthenticatedController implements PluginController {

	@Autowired
	private TenantAwareObjectDatabase<ConversationStarter> starterDatabase; 
	
	@Autowired
	private ObjectService objectService;
	
	@Autowired
	private FormStarterService formService; 
	
	@Autowired
	private EmailVerificationService emailService;
	
	@RequestMapping(value = "/app/api/contact-form/start/{resourceKey}", method = RequestMethod.GET, produces = { MediaType.APPLICATION_JSON_VALUE })
	@ResponseBody
	@ResponseStatus(HttpStatus.OK)
	@AuthenticatedContext(system = true)
	public void submitMessage(HttpServletRequest request, HttpServletResponse response, @PathVariable String resourceKey) throws ValidationException, RepositoryException, ObjectException, IOException {
		
		// resourceKey names the stashed submission, not a starter type. The starter UUID comes
		// from the message itself.
		StarterFormTemplate message = (StarterFormTemplate) objectService.fromStashToUUIDDocument(resourceKey, StarterFormTemplate.class);
		
		ContactFormStarter starter = starterDatabase.get(message.getStarterForm().getUuid(), ContactFormStarter.class);
				
		EmailValidation validation = emailService.validateEmail(message.getEmailAddress()); 
		// A disposable result or a free-domain address each fail the check, and the message is
		// stashed again before redirecting back.
		if(validation == EmailValidation.DISPOSABLE || emailService.isFreeDomain(message.getEmailAddress())) {
			Feedback.error("starterForms", "error.freeEmailAddress");
			objectService.stashObject(message);
			throw new UriRedirect("/app/ui/contact-form/" + message.getStarterForm().getUuid());
		}
		
		try {
			formService.createConversation(message);
		} catch(Throwable e) {
			Feedback.error(e.getMessage());
			objectService.stashObject(message);
			throw new UriRedirect("/app/ui/contact-form/" + message.getStarterForm().getUuid());
		}
		
		
		@SuppressWarnings("unchecked")
		Map<String,String[]> params  = (Map<String, String[]>) Request.get().getSession().getAttribute("conversationParams");
		
		throw formService.generateRedirect(starter, params); 
	}
}
