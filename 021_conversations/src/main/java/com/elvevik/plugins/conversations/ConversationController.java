/*
 * Serves the HTTP endpoints for conversations. Conversations are created either from a stashed
 * form document or from an external webhook, and the badge CSS is built from the status list.
 * Other endpoints delete comments, link users and customers to each other and to conversations,
 * and trigger summarise, suggest, AI-context and pending-job work on the conversation service. It
 * also inactivates or closes conversations in bulk and pages the moderator and CC user tables. UI
 * actions report their outcome through Feedback and end by throwing UriRedirect; JSON actions
 * return a RequestStatus that carries success or the exception message. Handlers that call
 * setupUserContext always pair it with clearUserContext in a finally block.
 */
package com.elvevik.plugins.conversations;

import static org.springframework.http.MediaType.APPLICATION_JSON_VALUE;

import com.elvevik.api.app.App;
import com.elvevik.api.db.SearchField;
import com.elvevik.api.db.TenantAwareObjectDatabase;
import com.elvevik.api.entity.AbstractObject;
import com.elvevik.api.entity.ObjectException;
import com.elvevik.api.entity.ObjectNotFoundException;
import com.elvevik.api.entity.ObjectService;
import com.elvevik.api.json.BootstrapTableController;
import com.elvevik.api.json.BootstrapTablePageProcessor;
import com.elvevik.api.json.BootstrapTableResult;
import com.elvevik.api.json.RequestStatus;
import com.elvevik.api.json.RequestStatusImpl;
import com.elvevik.api.permissions.AccessDeniedException;
import com.elvevik.api.permissions.AuthenticatedContext;
import com.elvevik.api.repository.RepositoryException;
import com.elvevik.api.role.RoleService;
import com.elvevik.api.servlet.PluginController;
import com.elvevik.api.servlet.Request;
import com.elvevik.api.session.UnauthorizedException;
import com.elvevik.api.template.SortOrder;
import com.elvevik.api.template.TemplateService;
import com.elvevik.api.ui.Feedback;
import com.elvevik.api.ui.UriRedirect;
import com.elvevik.api.user.User;
import com.elvevik.plugins.conversations.starters.ConversationStarter;
import com.elvevik.plugins.conversations.starters.WebhookConversationStarter;
import com.elvevik.plugins.conversations.starters.conversation.NewConversationTemplate;
import com.elvevik.plugins.conversations.status.Status;
import com.elvevik.plugins.crm.Customer;
import com.elvevik.plugins.crm.CustomerService;
import com.elvevik.plugins.crm.accounts.CRMUser;
import com.elvevik.plugins.crm.accounts.CRMUserDatabase;
import com.elvevik.utils.UUIDObjectUtils;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.Objects;

import javax.lang.model.UnknownEntityException;

import org.apache.commons.lang3.StringUtils;
import org.pf4j.Extension;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

@Controller
@Extension
public class ConversationController extends BootstrapTableController<AbstractObject> implements PluginController {

	/**
	 * Used only by the two table endpoints, which log a failure before rethrowing it.
	 */
	static Logger log = LoggerFactory.getLogger(ConversationController.class);

	/**
	 * Supplies every status row that the css endpoint turns into a rule.
	 */
	@Autowired
	private TenantAwareObjectDatabase<Status> statusDatabase;

	@Autowired
	private ConversationService conversationService;
	
	@Autowired
	private ObjectService objectService;
	
	/**
	 * Webhook starters are looked up here by the uuid in the webhook path.
	 */
	@Autowired
	private TenantAwareObjectDatabase<ConversationStarter> starterDatabase;
	
	@Autowired
	private TenantAwareObjectDatabase<Comment> commentDatabase;

	/**
	 * Finds the webhook sender's account by email address, or creates a customer account when none
	 * exists.
	 */
	@Autowired
	private CRMUserDatabase accountDatabase;
	
	@Autowired
	private AutomatedMessageService automatedService; 
	
	@Autowired
	private TemplateService templateService;
	
	/**
	 * The resourceKey names a NewConversationTemplate held in the object stash. This handler never
	 * returns normally and answers with a redirect either way.
	 */
	@RequestMapping(value = "/app/api/conversations/new/{resourceKey}", produces = { MediaType.APPLICATION_JSON_VALUE }, method = RequestMethod.GET)
	@ResponseBody
	@ResponseStatus(value = HttpStatus.OK)
	public void submitMessage(HttpServletRequest request, HttpServletResponse response, @PathVariable String resourceKey) {
	
		// The stash lookup sits outside the try, so a failure here is not turned into a redirect
		// back to the form.
		NewConversationTemplate message = objectService.fromStashToUUIDDocument(resourceKey, NewConversationTemplate.class);
		try {
			conversationService.createConversation(message);
		} catch (Throwable e) {
			// On failure the error is shown and the user goes back to the new-conversation page of
			// the same starter, so they can retry.
			Feedback.error(e.getMessage());
			throw new UriRedirect("/app/ui/new-conversation/" + message.getStarter().getUuid());
		}
		
		// On success the destination comes from the template itself.
		throw new UriRedirect(message.getRedirect());
		
	}
	
	/**
	 * Runs in a system context and needs all five request parameters. Its results are 403 for an
	 * address that is not allowed, 401 for a wrong secret, 404 for an unknown starter uuid, 500
	 * for any other failure and 200 on success.
	 */
	@AuthenticatedContext(system = true)
	@RequestMapping(value = "/app/api/conversations/webhook/{uuid}", method = { RequestMethod.POST, RequestMethod.GET })
	public void createConversation(HttpServletRequest request, HttpServletResponse response,
					@PathVariable String uuid,
					@RequestParam String emailAddress,
					@RequestParam String name,
					@RequestParam String subject,
					@RequestParam String message,
					@RequestParam String secret) throws IOException {
		
		try {
			
			WebhookConversationStarter starter = starterDatabase.get(uuid, WebhookConversationStarter.class);
			
			String remoteAddress = Request.getRemoteAddress();
			
			boolean found = starter.getIpAddresses().isEmpty();
			
			for(String ipAddress : starter.getIpAddresses()) {
				if(remoteAddress.equals(ipAddress)) {
					found = true;
				}
			}
			
			if(!found) {
				response.sendError(HttpStatus.FORBIDDEN.value());
				return;
			}
			
			// A blank starter secret turns the secret check off.
			if(StringUtils.isNotBlank(starter.getSecret())) {
				if(!starter.getSecret().equals(secret)) {
					response.sendError(HttpStatus.UNAUTHORIZED.value());
					return;
				}
			}
			
			// If several accounts share the email, the first one the collection yields is used.
			Collection<CRMUser> users = accountDatabase.usersWithEmail(emailAddress);
			
			User user;
			if(users.isEmpty()) {
				user = accountDatabase.createCustomerAccount(name, emailAddress);
			} else {
				user = users.iterator().next();
			}
			

			// Queue and topic come from the starter, and the source is tagged WEBHOOK. The message
			// text fills two arguments, and the other literal arguments are the same for every
			// webhook call.
			conversationService.createConversation(starter,
											starter.getQueue(),
											starter.getTopic(),
											user,
											CommentSource.WEBHOOK,
											subject,
											message,
											message,
											"",
											"",
											false);
			
			response.setStatus(200);
			
			
		} catch(ObjectNotFoundException e) {
			
			response.sendError(404);
			
		} catch (Throwable e) {
			
			// Feedback is recorded as well as the 500 error being sent.
			Feedback.error(e.getMessage());
			response.sendError(500);
		
		} 
		
	}
	
	/**
	 * Writes one CSS class per status, whose background is that status's badge colour.
	 */
	@RequestMapping(value = "/app/api/conversations/css", produces = { "text/css" }, method = RequestMethod.GET)
	@ResponseBody
	@ResponseStatus(value = HttpStatus.OK)
	public String css(HttpServletRequest request) {
		
		StringBuffer css = new StringBuffer();
		
		for(Status status : statusDatabase.list(Status.class)) {
			// The class name is the status name in lower case with spaces turned into hyphens, so
			// "In Progress" becomes ".status-in-progress". Other characters pass through
			// unchanged.
			css.append(String.format(".status-%s {\r\n", StringUtils.replace(status.getName().toLowerCase(), " ", "-")));
			// The colour is inserted exactly as stored, and !important lets it override other
			// background rules.
			css.append(String.format("   background-color: %s !important;\r\n", status.getBadgeColor()));
			css.append("}\r\n");
			css.append("\r\n");
		}
		
		return css.toString();
		
	}
	
	/**
	 * Failures are reported as a false RequestStatus with the exception message, not as an HTTP
	 * error.
	 */
	@RequestMapping(value = "/app/api/comment/delete/{uuid}", produces = { MediaType.APPLICATION_JSON_VALUE }, method = RequestMethod.DELETE)
	@ResponseBody
	@ResponseStatus(value = HttpStatus.OK)
	@AuthenticatedContext(user = true)
	public RequestStatus deleteComment(HttpServletRequest request,
			@PathVariable String uuid) {
		
		try {
			commentDatabase.delete(uuid, Comment.class);
			return new RequestStatusImpl(true);
		} catch (Throwable e) {
			return new RequestStatusImpl(false, e.getMessage());
		}
		
	}
	
	/**
	 * Sets the user's customer and saves the user. The conversation uuid is used only to build the
	 * redirect back to its page, which happens whether or not the update succeeds.
	 */
	@AuthenticatedContext(user = true)
	@RequestMapping(value = "/app/api/conversations/addUser/{userUUID}/{customerUUID}/{conversationUUID}", method = RequestMethod.GET)
	public String addUserToCustomer(HttpServletRequest request, @PathVariable String userUUID, @PathVariable String customerUUID, @PathVariable String conversationUUID) {

		try {
			// The cast assumes the account is a CRMUser; a ClassCastException is caught below and
			// shown as feedback like any other failure.
			CRMUser user = (CRMUser)App.bean(CRMUserDatabase.class).getUserByUUID(userUUID);
			Customer customer = App.bean(CustomerService.class).getObjectByUUID(customerUUID);
			user.setCustomer(customer);
			App.bean(CRMUserDatabase.class).updateUser(user);
			
			Feedback.success("conversations", "user.added", user.getName(), customer.getName());
		} catch (Throwable e) {
			Feedback.error(e.getMessage());
		}
		throw new UriRedirect("/app/ui/conversation-update/" + conversationUUID);
	}

	/**
	 * Like addUserToCustomer, but it also assigns the same customer to the conversation.
	 */
	@AuthenticatedContext(user = true)
	@RequestMapping(value = "/app/api/conversations/addCustomer/{userUUID}/{customerUUID}/{conversationUUID}", method = RequestMethod.GET)
	public String addUserToCustomerAndConversation(HttpServletRequest request, @PathVariable String userUUID, @PathVariable String customerUUID, @PathVariable String conversationUUID) {

		try {
			
			CRMUser user = (CRMUser)App.bean(CRMUserDatabase.class).getUserByUUID(userUUID);
			Customer customer = App.bean(CustomerService.class).getObjectByUUID(customerUUID);
			user.setCustomer(customer);
			// The user is saved before the conversation is loaded, so a failure at the
			// conversation step leaves the user already linked to the customer.
			App.bean(CRMUserDatabase.class).updateUser(user);
			
			Conversation c = conversationService.getObjectByUUID(conversationUUID);
			c.setCustomer(customer);
			conversationService.saveOrUpdate(c);
			
			Feedback.success("conversations", "customer.assigned", customer.getName(), user.getName());
		} catch (Throwable e) {
			Feedback.error(e.getMessage());
		}
		throw new UriRedirect("/app/ui/conversation-update/" + conversationUUID);
	}
	
	/**
	 * Declared to return a String, but always ends with a redirect. It goes to the conversation
	 * page on success and to the conversation search page on failure.
	 */
	@RequestMapping(value = "/app/api/conversations/summarise/{uuid}", produces = { "text/plain" }, method = RequestMethod.GET)
	@ResponseBody
	@ResponseStatus(value = HttpStatus.OK)
	@AuthenticatedContext(user = true)
	public String summariseConversation(HttpServletRequest request, @PathVariable String uuid) {

		try {
			conversationService.summarise(uuid);
		} catch (Throwable e) {
			Feedback.error(e.getMessage());
			throw new UriRedirect("/app/ui/search/conversations");
		}
		throw new UriRedirect("/app/ui/conversation-update/" + uuid);
	}
	
	/**
	 * Follows the same redirect pattern as summariseConversation, for a suggested response.
	 */
	@RequestMapping(value = "/app/api/conversations/suggest/{uuid}", produces = { "text/plain" }, method = RequestMethod.GET)
	@ResponseBody
	@ResponseStatus(value = HttpStatus.OK)
	@AuthenticatedContext(user = true)
	public String suggestResponse(HttpServletRequest request, @PathVariable String uuid) {

		try {
			
			conversationService.suggestResponse(uuid);
			
		} catch (Throwable e) {
			Feedback.error(e.getMessage());
			throw new UriRedirect("/app/ui/search/conversations");
		}
		
		throw new UriRedirect("/app/ui/conversation-update/" + uuid);
	}

	/**
	 * Passes type, subject and content to the service. The outcome is returned as a RequestStatus.
	 */
	@RequestMapping(value = "/app/api/conversations/updateAI/{uuid}", produces = { MediaType.APPLICATION_JSON_VALUE }, method = RequestMethod.POST)
	@ResponseBody
	@ResponseStatus(value = HttpStatus.OK)
	@AuthenticatedContext(user = true)
	public RequestStatus updateContextAndRegenerate(HttpServletRequest request, @PathVariable String uuid,
			@RequestParam String type,
			@RequestParam String subject,
			@RequestParam String content) {

		try {
			
			conversationService.updateAIContext(uuid, type, subject, content);
			return new RequestStatusImpl(true);
			
		} catch (Throwable e) {
			return new RequestStatusImpl(false, e.getMessage());
		}
		
	}
	
	/**
	 * Processes all pending conversations. It redirects to the conversation search page whether or
	 * not that succeeded.
	 */
	@RequestMapping(value = "/app/api/conversations/runPendingJob", produces = { "text/plain" }, method = RequestMethod.GET)
	@ResponseStatus(value = HttpStatus.OK)
	@AuthenticatedContext(user = true)
	public void generateKnowledgeBaseArticle(HttpServletRequest request) {
	
		try {
			conversationService.processPendingConversations();
		} catch (Throwable e) {
			Feedback.error(e.getMessage());
		}
		throw new UriRedirect("/app/ui/search/conversations");
	}
	
	/**
	 * There is no catch here: a failed lookup or job propagates after the context is cleared, and
	 * the redirect is skipped.
	 */
	@RequestMapping(value = "/app/api/messages/forwardJob/{uuid}", method = RequestMethod.GET)
	public void sendAutomatedMessageNow(HttpServletRequest request, @PathVariable String uuid) {
		
		setupUserContext(request);
		try {
			AutomatedMessageJob job =  automatedService.getObjectByUUID(uuid);
			automatedService.processJob(job);
		} finally {
			clearUserContext();
		}
		
		throw new UriRedirect("/app/ui/search/automatedMessageJob");
	}
	
	/**
	 * Each uuid is handled in turn. The first failure stops the loop, and the conversations
	 * already inactivated stay inactivated.
	 */
	@RequestMapping(value = "/app/api/conversations/inactivate", method = RequestMethod.POST)
	@ResponseStatus(code = HttpStatus.OK)
	@ResponseBody
	public RequestStatus inactivate(HttpServletRequest request, HttpServletResponse response, @RequestParam String uuid[])
			throws IOException {

		setupUserContext(request);
		
		try {

			for(String u : uuid) {
				conversationService.inactivateConversation(conversationService.getObjectByUUID(u));
			}
			
			// The count reported is the number of uuids in the request; for three uuids the
			// message gets "3".
			Feedback.success("conversations", "conversationsInactivated.text", String.valueOf(uuid.length));
			
			return new RequestStatusImpl(true);

		} catch (Throwable e) {
			Feedback.error(e.getMessage());
			return new RequestStatusImpl(false, e.getMessage());
		} finally {
			clearUserContext();
		}
		
	}
	
	/**
	 * Follows the same pattern as inactivate, closing each conversation instead.
	 */
	@RequestMapping(value = "/app/api/conversations/close", method = RequestMethod.POST)
	@ResponseStatus(code = HttpStatus.OK)
	@ResponseBody
	public RequestStatus close(HttpServletRequest request, HttpServletResponse response, @RequestParam String uuid[])
			throws IOException {

		setupUserContext(request);
		
		try {

			for(String u : uuid) {
				conversationService.closeConversations(conversationService.getObjectByUUID(u));
			}
			
			Feedback.success("conversations", "conversationsClosed.text", String.valueOf(uuid.length));
			
			return new RequestStatusImpl(true);

		} catch (Throwable e) {
			Feedback.error(e.getMessage());
			return new RequestStatusImpl(false, e.getMessage());
		} finally {
			clearUserContext();
		}
		
	}
	
	/**
	 * Lists the users that RoleService returns for the conversation's queue, as a paged table.
	 */
	@RequestMapping(value = "/app/api/conversations/moderators/{uuid}", produces = { APPLICATION_JSON_VALUE }, method = {RequestMethod.POST, RequestMethod.GET })
	@ResponseBody
	@ResponseStatus(value = HttpStatus.OK)
	public BootstrapTableResult<AbstractObject> tableModeratorObjects(
			HttpServletRequest request,
			@PathVariable String uuid,
			@RequestParam(required = false, defaultValue = "") String sort,
			@RequestParam(required = false, defaultValue = "asc") String order,
			@RequestParam(required = false, defaultValue = "0") int offset,
			@RequestParam(required = false, defaultValue = "100") int limit)
			throws RepositoryException, UnknownEntityException, ObjectException {

		try {
			
			Conversation c = conversationService.getObjectByUUID(uuid);
	        // The user set is computed once, before table processing, and both callbacks filter on
	        // it.
	        Collection<User> users = App.bean(RoleService.class).getUsers(c.getQueue());
			
			return processDataTablesRequest(request, templateService.get("users"), new BootstrapTablePageProcessor() {
				
				@Override
				public Collection<?> getPage(String searchColumn, String searchPattern, int start, int length, String sortBy)
						throws UnauthorizedException, AccessDeniedException {
					
					// The endpoint's own offset, limit, sort and order are used, not the
					// callback's start, length and sortBy. order is upper-cased into a SortOrder,
					// so "desc" becomes DESC; a value with no matching constant throws
					// IllegalArgumentException.
					return objectService.tableObjects(
									"users",
									offset,
									limit,
									sort,
									SortOrder.valueOf(order.toUpperCase()),
									SearchField.in(
											"uuid",
											UUIDObjectUtils.getUUIDs(users)
									));
				}
				
				@Override
				public Long getTotalCount(String searchColumn, String searchPattern) throws UnauthorizedException, AccessDeniedException {
					// The count uses the same uuid filter as the page, so the total matches the
					// rows.
					return objectService.countObjects(
							"users",
							SearchField.in(
									"uuid",
									UUIDObjectUtils.getUUIDs(users)
							));
				}
			});
		} catch (Throwable e) {
			if(log.isErrorEnabled()) {
				log.error("GET /app/api/conversations/moderators", e);
			}
			// Any failure is logged and rethrown as IllegalStateException, keeping the cause.
			throw new IllegalStateException(e.getMessage(), e);
		}
	}
	
	/**
	 * Lists the users whose customer is the conversation's customer.
	 */
	@RequestMapping(value = "/app/api/conversations/cc/{uuid}", produces = { APPLICATION_JSON_VALUE }, method = {RequestMethod.POST, RequestMethod.GET })
	@ResponseBody
	@ResponseStatus(value = HttpStatus.OK)
	public BootstrapTableResult<AbstractObject> tableCCObjects(
			HttpServletRequest request,
			@PathVariable String uuid,
			@RequestParam(required = false, defaultValue = "") String sort,
			@RequestParam(required = false, defaultValue = "asc") String order,
			@RequestParam(required = false, defaultValue = "0") int offset,
			@RequestParam(required = false, defaultValue = "100") int limit)
			throws RepositoryException, UnknownEntityException, ObjectException {

		try {
			
			Conversation c = conversationService.getObjectByUUID(uuid);
			
			return processDataTablesRequest(request, templateService.get("users"), new BootstrapTablePageProcessor() {
				
				@Override
				public Collection<?> getPage(String searchColumn, String searchPattern, int start, int length, String sortBy)
						throws UnauthorizedException, AccessDeniedException {
					
					// A conversation without a customer yields an empty page here and a total of 0
					// below, rather than an unfiltered list.
					if(Objects.isNull(c.getCustomer())) {
						return Collections.emptyList();
					}
					
					return objectService.tableObjects(
									"users",
									offset,
									limit,
									sort,
									SortOrder.valueOf(order.toUpperCase()),
									SearchField.eq(
											"customer.uuid",
											c.getCustomer().getUuid()
									));
				}
				
				@Override
				public Long getTotalCount(String searchColumn, String searchPattern) throws UnauthorizedException, AccessDeniedException {
					
					if(Objects.isNull(c.getCustomer())) {
						return 0l;
					}
					
					return objectService.countObjects(
							"users",
							SearchField.eq(
									"customer.uuid",
									c.getCustomer().getUuid()
							));
				}
			});
		} catch (Throwable e) {
			if(log.isErrorEnabled()) {
				log.error("GET /app/api/conversations/cc", e);
			}
			throw new IllegalStateException(e.getMessage(), e);
		}
	}
}
