package com.elvevik.plugins.inbox;

/**
 * A mailbox that an {@link InboxCollector} reads.
 */
public interface Inbox {
}
