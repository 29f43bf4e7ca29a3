/*
 * Scheduled task that closes inactive tickets once their auto-close period has passed. The
 * scheduler runs it daily at 12:00 with global scope. run asks the injected ticket service for
 * inactive tickets, works out each ticket's close date, and hands overdue tickets back to the same
 * service to close.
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
public class ConversationAutoClosingJob implements ScheduledTask {
    static Logger log = LoggerFactory.getLogger(ConversationAutoClosingJob.class);

    @Autowired
    private TicketResourceService ticketService;

    @Override
    public void run() {

        if (log.isInfoEnabled()) {
            log.info("Looking for tickets to automatically close");
        }

        try {
            for (var ticketResource : ticketService.getInactiveTickets()) {

                if (log.isInfoEnabled()) {
                    log.info("Found inactive ticket {} {} {}", ticketResource.getTicketId(), ticketResource.getStatus().getName(), ticketResource.getName());
                }

                // getAutoClose turns null into false, so tickets that never set the flag are only
                // logged.
                if (ticketResource.getAutoClose()) {
                    // Counts from the last modification: a ticket last changed on day 0 with the
                    // default 7 days gets a close date on day 7, at the same time of day.
                    Date closeDate = DateUtils.addDays(ticketResource.getLastModified(), ticketResource.getAutoCloseDays());
                    if (log.isInfoEnabled()) {
                        log.info("Ticket is set to automatically close on {}", Utils.formatDate(closeDate));
                    }

                    // The comparison is strict, so a close date equal to today's value is not
                    // closed on this run.
                    if (Utils.today().after(closeDate)) {
                        if (log.isInfoEnabled()) {
                            log.info("Closing ticket {}", ticketResource.getTicketId());
                        }
                        ticketService.closeTicketAutomatically(ticketResource);
                    }
                }
            }

            if (log.isInfoEnabled()) {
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
        return "0 0 12 * * ?";
    }

}
