/*
 * Scheduled task on the six-field cron "0 0 8 * * *", which fires at 08:00:00 each day. It runs
 * the conversation service's closing, follow-up and pending passes.
 */
package com.elvevik.plugins.conversations;

import com.elvevik.api.scheduler.ScheduledTask;
import com.elvevik.api.scheduler.ScheduledTaskConfig;
import com.sshtools.gardensched.ConflictResolution;
import com.sshtools.gardensched.TaskConfig;

import org.pf4j.Extension;
import org.springframework.beans.factory.annotation.Autowired;

@Extension
@TaskConfig(
	key = "messageProcessingDailyJob",
	bundle = "conversations",
	onConflict = ConflictResolution.IGNORE
)
@ScheduledTaskConfig(value = "0 0 8 * * *")
public class MessageProcessingDailyJob implements ScheduledTask {

	private static final long serialVersionUID = 8996101109822891877L;

	@Autowired
	ConversationService conversationService;
	
	@Override
	public void execute() throws Exception {
		
		// The passes run one after another, and execute propagates exceptions, so a failure in an
		// earlier pass skips the later ones.
		conversationService.processClosingConversations();
		conversationService.processFollowupConversations();
		conversationService.processPendingConversations();
	}

}
