/*
 * Provides JSON endpoints for a mobile conversations client. loginUser checks the password and
 * creates a random token. It stores the token in the "loginCache" cache, mapped to the user. The
 * other four handlers each start by looking the token up in that cache and send 403 when it is
 * missing. After that they list the user's assigned or new conversations, return a conversation's
 * queue statuses, page through its comments, or post a comment while acting as the user.
 */
package com.elvevik.plugins.conversations.app;

import com.elvevik.api.cache.CacheService;
import com.elvevik.api.db.SearchField;
import com.elvevik.api.db.TenantAwareObjectDatabase;
import com.elvevik.api.permissions.AuthenticatedController;
import com.elvevik.api.permissions.PermissionService;
import com.elvevik.api.repository.NamedDocument;
import com.elvevik.api.repository.UUIDReference;
import com.elvevik.api.servlet.PluginController;
import com.elvevik.api.template.SortOrder;
import com.elvevik.api.user.User;
import com.elvevik.api.user.UserService;
import com.elvevik.plugins.conversations.Comment;
import com.elvevik.plugins.conversations.CommentSource;
import com.elvevik.plugins.conversations.Conversation;
import com.elvevik.plugins.conversations.ConversationService;
import com.elvevik.plugins.conversations.status.Status;
import com.elvevik.utils.Utils;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.pf4j.Extension;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

@Controller
@Extension
public class AppConversationController extends AuthenticatedController implements PluginController {

	/**
	 * All handlers share this cache name: login writes to it and the rest read from it;
	 * getCacheOrCreate builds the cache on first use.
	 */
	private static final String LOGIN_CACHE = "loginCache";
	
	@Autowired
	private UserService userService;
	
	@Autowired
	private ConversationService conversationService; 
	
	@Autowired
	private CacheService cacheService;
	
	@Autowired
	private TenantAwareObjectDatabase<Comment> commentDatabase;
	
	@Autowired
	private TenantAwareObjectDatabase<Status> statusDatabase;
	
	@Autowired
	private PermissionService permissionService;
	
	@RequestMapping(value = "/app/api/conversations/mobile/login", method = {RequestMethod.GET, RequestMethod.POST}, 
			produces = MediaType.APPLICATION_JSON_VALUE)
	@ResponseBody
	@ResponseStatus(value = HttpStatus.OK)
	public LoginResponse loginUser(HttpServletRequest request, HttpServletResponse response, @RequestParam String username, @RequestParam String password) throws IOException {
		
		var user = userService.getUser(username);
		
		// When verification fails, the handler sends 403 and returns null, so no token is created.
		if(!userService.verifyPassword(user, password.toCharArray())) {
			response.sendError(HttpStatus.FORBIDDEN.value());
			return null;
		}
		
		// A random UUID string serves as the session token; the client must send it back as the
		// token parameter.
		var token = UUID.randomUUID().toString();
		// Each login adds a new entry, and this method removes none, so a second login leaves two
		// tokens pointing at the same user.
		cacheService.getCacheOrCreate(LOGIN_CACHE, String.class, User.class).put(token, user);
		
		return new LoginResponse(user, token);
	}

	@RequestMapping(value = "/app/api/conversations/mobile/list", method = {RequestMethod.GET, RequestMethod.POST}, 
			produces = MediaType.APPLICATION_JSON_VALUE)
	@ResponseBody
	@ResponseStatus(value = HttpStatus.OK)
	public List<ConversationHeader> listConversations(HttpServletRequest request, HttpServletResponse response, @RequestParam String token) throws IOException {
		
		var user = cacheService.getCacheOrCreate(LOGIN_CACHE, String.class, User.class).get(token);
		
		// An unknown token means no user is found, and the handler sends 403 instead of a list.
		if(Objects.isNull(user)) {
			response.sendError(HttpStatus.FORBIDDEN.value());
			return null;
		}
		
		List<ConversationHeader> results = new ArrayList<ConversationHeader>();
		// One header per conversation, in the order the service returns them.
		for(Conversation c : conversationService.getAssignedOrNewConversations(user)) {
			results.add(new ConversationHeader(c));
		}
		return results;
	}
	
	@RequestMapping(value = "/app/api/conversations/mobile/status", method = {RequestMethod.GET, RequestMethod.POST}, 
			produces = MediaType.APPLICATION_JSON_VALUE)
	@ResponseBody
	@ResponseStatus(value = HttpStatus.OK)
	public Collection<Status> getConversationStatuses(HttpServletRequest request, HttpServletResponse response, @RequestParam String token, @RequestParam String uuid) throws IOException {
		
		var user = cacheService.getCacheOrCreate(LOGIN_CACHE, String.class, User.class).get(token);
		
		if(Objects.isNull(user)) {
			response.sendError(HttpStatus.FORBIDDEN.value());
			return null;
		}
		
		var c = conversationService.getObjectByUUID(uuid);
		// Statuses come from the conversation's queue, not from the conversation itself.
		return c.getQueue().getStatuses();
	}
	
	@RequestMapping(value = "/app/api/conversations/mobile/messages", method = {RequestMethod.GET, RequestMethod.POST}, 
			produces = MediaType.APPLICATION_JSON_VALUE)
	@ResponseBody
	@ResponseStatus(value = HttpStatus.OK)
	public Collection<Comment> getConversationMessages(HttpServletRequest request, HttpServletResponse response, 
			@RequestParam String token, @RequestParam String uuid, 
			@RequestParam int start, @RequestParam int length) throws IOException {
		
		var user = cacheService.getCacheOrCreate(LOGIN_CACHE, String.class, User.class).get(token);
		
		if(Objects.isNull(user)) {
			response.sendError(HttpStatus.FORBIDDEN.value());
			return null;
		}
		
		// start and length are passed directly to searchTable as the page window, and comments are
		// sorted by lastModified, newest first.
		return commentDatabase.searchTable(Comment.class, start, length, SortOrder.DESC, "lastModified",
				SearchField.eq("conversation.uuid", uuid));
	}
	
	@RequestMapping(value = "/app/api/conversations/mobile/comment", method = {RequestMethod.GET, RequestMethod.POST}, 
			produces = MediaType.APPLICATION_JSON_VALUE)
	@ResponseStatus(value = HttpStatus.OK)
	public void newComment(HttpServletRequest request, HttpServletResponse response, 
			@RequestParam String token, @RequestParam String uuid, 
			@RequestParam String text, @RequestParam String status) throws IOException {
		
		var user = cacheService.getCacheOrCreate(LOGIN_CACHE, String.class, User.class).get(token);
		
		if(Objects.isNull(user)) {
			response.sendError(HttpStatus.FORBIDDEN.value());
			return;
		}
		
		// The lookup and the save run as the token's user, so that user's permissions apply; the
		// lambda returns null because it must produce a value.
		permissionService.as(user, () -> {
		
			var c = conversationService.getObjectByUUID(uuid);
			
			var comment = new Comment();
			// The reference stores the conversation's uuid and uses its subject as the displayed
			// name.
			comment.setConversation(new UUIDReference(c.getUuid(), c.getSubject()));
			// The status parameter is matched against Status uuids, and the result is cast to
			// NamedDocument for the reference.
			comment.setCommentStatus(new UUIDReference((NamedDocument) statusDatabase.get(Status.class, SearchField.eq("uuid", status))));
			// The plain text from the app is converted to HTML before it is stored.
			comment.setHtmlText(Utils.textToHTML(text));
			// App comments are saved as already processed, with the token's user as responder and
			// APP as source.
			comment.setProcessed(true);
			comment.setResponder(user);
			comment.setSource(CommentSource.APP);
	
			commentDatabase.saveOrUpdate(comment);
			return null;
		});
	}
}
