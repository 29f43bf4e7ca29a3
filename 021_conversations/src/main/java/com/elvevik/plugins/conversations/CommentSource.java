/*
 * Where a conversation comment came from, such as a form, email, import or agent.
 */
package com.elvevik.plugins.conversations;

public enum CommentSource {
	FORM, 
	EMAIL, 
	SYSTEM, 
	AUTOMATION,
	IMPORT,
	WEBHOOK,
	APP,
	AGENT
}
