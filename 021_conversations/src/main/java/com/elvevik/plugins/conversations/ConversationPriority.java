/*
 * Five priority levels; ordinal follows declaration order, Low first.
 */
package com.elvevik.plugins.conversations;

public enum ConversationPriority {
	Low,
	Normal,
	High,
	Urgent,
	Escalated,
}
