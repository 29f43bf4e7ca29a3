package com.elvevik.plugins.inbox.gmail;

import com.elvevik.plugins.inbox.Inbox;

/**
 * A Gmail mailbox.
 */
public class GmailInbox implements Inbox {
}
