package com.elvevik.plugins.email;

import java.util.Collection;

/**
 * Names addresses that must receive no mail (for example the program's own inboxes, to stop
 * loops). Beans of this type are asked before every mail.
 */
public interface MessageBlocker {

	Collection<String> getBlockedAddresses();
}
