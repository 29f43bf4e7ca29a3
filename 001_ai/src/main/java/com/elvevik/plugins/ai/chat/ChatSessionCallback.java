/*
 * Events a chat reports while handling a message, which the socket maps one-to-one onto outgoing
 * frames.
 */
package com.elvevik.plugins.ai.chat;

public interface ChatSessionCallback {

	void onOperationStart();
	void onMessage(String message);
	void onThought(String thought);
	void onOperationComplete();
	void onError(Throwable error);
	void onAgentSwitch(String name, String reason);
	void onAuthorizationRequest(String uuid, String toolName, String message);
}
