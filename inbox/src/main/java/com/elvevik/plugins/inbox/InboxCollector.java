package com.elvevik.plugins.inbox;

import org.pf4j.ExtensionPoint;

/**
 * Reads the messages of one kind of inbox.
 */
public interface InboxCollector<T extends Inbox> extends ExtensionPoint {

	Class<T> getCollectionClz();

	Iterable<EmailMessage> collect(T inbox);
}
