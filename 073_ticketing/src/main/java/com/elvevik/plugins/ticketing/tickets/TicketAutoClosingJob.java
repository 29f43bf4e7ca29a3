/*
 * Runs on a schedule to close inactive tickets whose auto-close period has passed since their last
 * modification. It asks the ticket service for inactive tickets. For each one with auto-close on,
 * it adds the ticket's auto-close days to its last-modified date and closes it through the service
 * once today is after that date.
 */
package com.elvevik.plugins.ticketing.tickets;

import com.elvevik.api.scheduler.ScheduledTask;
import com.elvevik.api.scheduler.TaskScope;
import com.elvevik.utils.Utils;

import java.util.Date;

import org.apache.commons.lang3.time.DateUtils;
import org.pf4j.Extension;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@Extension
public class TicketAutoClosingJob implements ScheduledTask {

	static Logger log = LoggerFactory.getLogger(TicketAutoClosingJob.class);
	
	@Autowired
	private TicketResourceService ticketService;
	
	@Override
	public void run() {
		
		if(log.isInfoEnabled()) {
			log.info("Looking for tickets to automatically close");
		}
		
		try {
			
			for(TicketResource ticket : ticketService.getInactiveTickets()) {
				
				if(log.isInfoEnabled()) {
					log.info("Found inactive ticket {} {} {}", 
							ticket.getTicketId(), ticket.getStatus().getName(), ticket.getName());
				}
				
				if(ticket.getAutoClose()) {
					
					// Example: a ticket last modified on the 1st with the default of 7 days gives
					// the 8th, and it closes only on a run where today is after the 8th.
					Date closeDate = DateUtils.addDays(ticket.getLastModified(), ticket.getAutoCloseDays());
					
					if(log.isInfoEnabled()) {
						log.info("Ticket is set to automatically close on {}", Utils.formatDate(closeDate));
					}
					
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
			log.error("Failed to process auto close" , e);
			throw new IllegalStateException(e.getMessage(), e);
		}

	}

	@Override
	public TaskScope getScope() {
		return TaskScope.GLOBAL;
	}

	@Override
	public String cron() {
		// Every midday
		return "0 0 12 * * ?";
	}

}
