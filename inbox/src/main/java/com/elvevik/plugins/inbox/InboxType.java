package com.elvevik.plugins.inbox;

/**
 * How a mailbox is read; the lower-case name is the mail protocol.
 */
public enum InboxType {
	IMAP, POP3
}
