/*
 * Audience of a new-conversation starter; DISABLED is never granted to any caller.
 */
package com.elvevik.plugins.conversations.starters.conversation;

public enum NewConversationTemplateVisibility {

	MODERATORS,
	END_USERS,
	EVERYONE,
	DISABLED;
	
}
