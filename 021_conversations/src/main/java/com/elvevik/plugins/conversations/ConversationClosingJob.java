/*
 * Closes stale conversations once a day across the whole system. It asks ticketService for
 * inactive conversations and, for each one whose status type is Closing, closes it once more than
 * three days have passed since its last change. Any failure is logged and rethrown as
 * IllegalStateException.
 */
package com.elvevik.plugins.conversations;

import com.elvevik.api.scheduler.ScheduledTask;
import com.elvevik.api.scheduler.TaskScope;
import com.elvevik.plugins.conversations.status.StatusType;
import com.elvevik.utils.Utils;

import java.util.Date;

import org.apache.commons.lang3.time.DateUtils;
import org.pf4j.Extension;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@Extension
public class ConversationClosingJob implements ScheduledTask {

	static Logger log = LoggerFactory.getLogger(ConversationClosingJob.class);
	
	/**
	 * run uses this without a null check, so it must be injected before the scheduler first calls
	 * run.
	 */
	@Autowired
	private ConversationService ticketService; 
	
	@Override
	public void run() {
		if(log.isInfoEnabled()) {
			log.info("Looking for tickets to automatically close");
		}
		
		try {
			for(Conversation ticket : ticketService.getInactiveConversations()) {
				if(log.isInfoEnabled()) {
					log.info("Found inactive ticket {} {} {}", ticket.getTicketId(), ticket.getStatus().getName(), ticket.getSubject());
				}
				
				// Inactive tickets with any other status type are only logged and left open.
				if(ticket.getStatus().getType() == StatusType.Closing) {
					
					// Tickets in a closing state are closed three days after their last modification
					Date closeDate = DateUtils.addDays(ticket.getLastModified(), 3);
					
					if(log.isInfoEnabled()) {
						log.info("Ticket is set to automatically close on {}", Utils.formatDate(closeDate));
					}
					
					// The comparison is strict: for a ticket last modified on the 1st, the close
					// date is the 4th at the same time, and the ticket closes only once
					// Utils.today() is later than that.
					if(Utils.today().after(closeDate)) {
						if(log.isInfoEnabled()) {
							log.info("Closing ticket {}", ticket.getTicketId());
						}
						ticketService.closeTicketAutomatically(ticket);
					}
				}
				
			}
			
			if(log.isInfoEnabled()) {
				log.info("Completed auto close job");
			}
		} catch (Throwable e) {
			log.error("Failed to process auto close", e);
			throw new IllegalStateException(e.getMessage(), e);
		}

	}

	@Override
	public TaskScope getScope() {
		return TaskScope.GLOBAL;
	}

	@Override
	public String cron() {
		// Six-field cron with seconds first, so this fires every day at 12:00:00.
		return "0 0 12 * * ?";
	}

}
