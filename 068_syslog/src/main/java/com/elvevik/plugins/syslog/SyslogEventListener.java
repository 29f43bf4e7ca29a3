/*
 * Forwards every system event to syslog once the application has started. Startup registers a
 * handler with the event service, and each event then reads the stored syslog configuration and
 * passes both to the sender.
 */
package com.elvevik.plugins.syslog;

import com.elvevik.api.app.StartupAware;
import com.elvevik.api.db.SingletonObjectDatabase;
import com.elvevik.api.events.EventService;
import com.elvevik.api.events.SystemEvent;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SyslogEventListener implements StartupAware {

    @Autowired
    private EventService eventService;

    @Autowired
    private SingletonObjectDatabase<SyslogConfiguration> configDb;

    @Autowired
    private SyslogSender sender;

    @Override
    public void onApplicationStartup() {
        // Events raised before startup completes are not forwarded, because the handler is only
        // registered here.
        eventService.on(SystemEvent.class, this::handleEvent);
    }

    private void handleEvent(SystemEvent evt) {
        // The configuration is read again for each event, so the sender always gets the stored
        // settings current at that moment.
        SyslogConfiguration cfg = configDb.getObject(SyslogConfiguration.class);
        sender.send(cfg, evt);
    }
}
