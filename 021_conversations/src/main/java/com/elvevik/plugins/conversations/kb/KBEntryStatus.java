/*
 * The three lifecycle states for knowledge-base entries; DRAFT is KBEntry's default.
 */
package com.elvevik.plugins.conversations.kb;

public enum KBEntryStatus {
	DRAFT, APPROVED, OBSOLETE
}
