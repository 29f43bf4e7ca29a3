/*
 * Runs the server side of a starter form submission. createConversation finds or creates the
 * submitting user and publishes a FormEvent as that user. It then either opens a conversation or
 * runs automation rules. validateCompletionParams and generateRedirect decide where the browser
 * goes next, based on the starter's finishAction. Collaborators are injected by Spring, and the
 * service keeps no per-request state.
 */
package com.elvevik.plugins.conversations.starters.forms;

import com.elvevik.api.db.TenantAwareObjectDatabase;
import com.elvevik.api.entity.ObjectNotFoundException;
import com.elvevik.api.events.EventService;
import com.elvevik.api.permissions.PermissionService;
import com.elvevik.api.ui.Redirect;
import com.elvevik.api.ui.UriRedirect;
import com.elvevik.api.user.User;
import com.elvevik.plugins.conversations.AutomatedMessageService;
import com.elvevik.plugins.conversations.CommentSource;
import com.elvevik.plugins.conversations.ConversationService;
import com.elvevik.plugins.conversations.starters.ConversationStarter;
import com.elvevik.plugins.crm.accounts.CRMUserDatabase;
import com.elvevik.utils.ParameterHelper;
import com.elvevik.utils.Utils;

import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class FormStarterServiceImpl implements FormStarterService {

	final static Logger log = LoggerFactory.getLogger(FormStarterServiceImpl.class);

	@Autowired
	private CRMUserDatabase userDatabase;
	
	@Autowired
	private TenantAwareObjectDatabase<ConversationStarter> starterDatabase; 
		
	@Autowired
	private ConversationService conversationService; 
	
	@Autowired
	private AutomatedMessageService automationService;
	
	@Autowired
	private EventService eventService; 
	
	@Autowired
	private PermissionService permissionService;

	@Override
	public Redirect generateRedirect(FormStarter form, Map<String,String[]> params) {

		// Any finishAction other than the two redirect cases goes to /app/ui/form-complete/
		// followed by the starter's UUID.
		switch(form.getFinishAction()) {
			case RedirectToCompletionPage:
				return new UriRedirect(buildCompletionURL(params, form));
			case RedirectToURLVariable:
				return new UriRedirect(buildURLFromParams(params, form));
			default:
				return new UriRedirect("/app/ui/form-complete/" + form.getUuid()); 
		}

	}
	private String buildURLFromParams(Map<String,String[]> params, FormStarter form) {
	
		// Returns the value of the parameter named by urlVariable. For example, urlVariable = next
		// with next=/done in params yields /done.
		return ParameterHelper.getValue(params, form.getUrlVariable());
	}
	
	@Override
	public void validateCompletionParams(Map<String,String[]> params, FormStarter form) {

		switch(form.getFinishAction()) {
			case RedirectToCompletionPage:
				// Only the presence of each key is checked, not its value. An empty pass-through
				// list skips the check entirely.
				if(!form.getPassThruVars().isEmpty()) {
					for(String param : form.getPassThruVars()) {
						if(!params.containsKey(param)) {
							throw new IllegalStateException("Missing passthru parameter " + param);
						}
					}
				}
				break;
			case RedirectToURLVariable:
				if(!params.containsKey(form.getUrlVariable())) {
					throw new IllegalStateException("Missing redirect URL parameter " + form.getUrlVariable());
				}
				break;
			default:
		}
	}
	
	private String buildCompletionURL(Map<String,String[]> params, FormStarter form) {
		StringBuilder tmp = new StringBuilder();
		tmp.append(form.getCompletionPage());
		if(!form.getPassThruVars().isEmpty()) {
			// Chooses the separator. If there is no ?, a query is started. A URL ending in ? or &
			// needs nothing, and otherwise & continues the existing query. For example,
			// /thanks?x=1 with passThruVars [ref, id] and params ref=a, id=b gives
			// /thanks?x=1&ref=a&id=b.
			if(!form.getCompletionPage().contains("?")) {
				tmp.append("?");
			} else if(!form.getCompletionPage().endsWith("?") && !form.getCompletionPage().endsWith("&")) {
				tmp.append("&");
			}
			StringBuilder query = new StringBuilder();
			for(String param : form.getPassThruVars()) {
				String value = ParameterHelper.getValue(params, param);
				if(query.length()>0) {
					query.append("&");
				}
				query.append(Utils.urlEncode(param));
				query.append("=");
				// A null value still writes the name with an empty value, e.g. ref= .
				if(Objects.nonNull(value)) {
					query.append(Utils.urlEncode(value));
				}
			}
			tmp.append(query.toString());
		}
		return tmp.toString();
	}
	
	public void createConversation(StarterFormTemplate message) {

		String companyName = null;
		if(message instanceof BusinessContactForm) {
			companyName = ((BusinessContactForm)message).getCompanyName(); 
		}
		
		User user;
		try {
			// Users are keyed by email address. When none is found, a new user is created from the
			// form's name and email plus the company name, which is set only for
			// BusinessContactForm submissions.
			user = userDatabase.findUser(message.getEmailAddress());
		} catch (ObjectNotFoundException e) {
			user = userDatabase.createUser(message.getName(), message.getEmailAddress(), companyName);
		}
	
		ContactFormStarter starter = starterDatabase.get(message.getStarterForm().getUuid(), ContactFormStarter.class);
		
		// The event is published inside permissionService.as, so it runs in the submitting user's
		// context. The null return value is not used here.
		permissionService.as(user, () -> {
			eventService.publishEvent(new FormEvent(starter, message));
			return null;
		});
		
		// Placeholders are replaced in turn. With display name D, no company and email E, a
		// subject of 'From [name] at [company] ([emailAddress])' becomes 'From D at  (E)'. The
		// message text is passed twice, followed by two empty strings and false.
		if(starter.getCreateInitialConversation()) {
			conversationService.createConversation(starter,
					starter.getQueue(), 
					starter.getTopic(), 
					user, 
					CommentSource.FORM, 
					starter.getSubject().
						replace("[name]", user.getDisplayName()).
						replace("[company]", Objects.toString(companyName, "")).
						replace("[emailAddress]", user.getEmail()), 
					message.getMessage(), 
					message.getMessage(), 
					"", 
					"", 
					false);
		} else {
			automationService.processRules(starter, user);
		}
	}
}
