/*
 * Mail plugin extension whose blocked addresses are the helpdesk addresses that
 * ConversationService generates; each call delegates anew.
 */
package com.elvevik.plugins.conversations;

import com.elvevik.plugins.email.MessageBlocker;

import java.util.Collection;

import org.pf4j.Extension;
import org.springframework.beans.factory.annotation.Autowired;

@Extension
public class LoopMessageBlocker implements MessageBlocker {

	@Autowired
	private ConversationService conversationService;
	
	@Override
	public Collection<String> getBlockedAddresses() {
		return conversationService.generateHelpdeskEmailAddresses();
	}

}
