/*
 * Plugin entry point that hands its plugin wrapper to the Spring-based plugin base class.
 */
package com.elvevik.plugins.ticketing;

import com.elvevik.api.spring.AbstractSpringPlugin;

import org.pf4j.PluginWrapper;

public class TicketPlugin extends AbstractSpringPlugin {
    public TicketPlugin(PluginWrapper wrapper) {
        super(wrapper);
    }
}
