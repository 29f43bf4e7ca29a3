/*
 * Base for one conversation with a model. It fixes a random session id and captures the current
 * user and tenant when constructed. Subclasses implement sendMessage and getHistory and may
 * override close and processAuthorizationResponse, which do nothing by default.
 */
package com.elvevik.plugins.ai.chat;

import com.elvevik.api.app.App;
import com.elvevik.api.permissions.PermissionService;
import com.elvevik.api.tenant.Tenant;
import com.elvevik.api.tenant.TenantService;
import com.elvevik.api.user.User;
import com.elvevik.plugins.ai.AIContent;

import java.util.List;

import org.jgroups.util.UUID;

public abstract class ChatSession {
	
	final String modelName;
	final String botName;
	/**
	 * Random id that the registry and socket use to find this chat.
	 */
	final String sessionId = UUID.randomUUID().toString();
	final User user;
	final Tenant tenant;
	/**
	 * Null unless a subclass sets it, in which case the socket uses its own default greeting.
	 */
	String welcomeMessage = null;

	protected ChatSession(String modelName, String botName) {
		this.modelName = modelName;
		this.botName = botName;
		// The user and tenant come from the constructing thread's context, so a chat must be
		// created while the intended user is current.
		this.user = App.bean(PermissionService.class).getCurrentUser();
		this.tenant = App.bean(TenantService.class).getCurrentTenant();
	}

	public String getModelName() {
		return modelName;
	}
	
	public abstract void sendMessage(String message, ChatSessionCallback callback, AIContent... context);
	
	protected void setWelcomeMessage(String welcomeMessage) {
		this.welcomeMessage = welcomeMessage;
	}
	
	public void close() {
	}
	
	public String getSessionId() {
		return sessionId;
	}
	
	public abstract List<AIChatMessage> getHistory();

	public String getBotName() {
		return botName;
	}

	public User getUser() {
		return user;
	}

	public Tenant getTenant() {
		return tenant;
	}

	public String getWelcomeMessage() {
		return welcomeMessage;
	}

	protected void processAuthorizationResponse(String uuid, String toolName, AuthorizationAnswer answer, String answerText) {
	}
}
