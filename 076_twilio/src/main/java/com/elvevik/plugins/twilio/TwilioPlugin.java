/*
 * Plugin entry point that passes its wrapper to the Spring-based plugin base class.
 */
package com.elvevik.plugins.twilio;

import com.elvevik.api.spring.AbstractSpringPlugin;

import org.pf4j.PluginWrapper;

public class TwilioPlugin extends AbstractSpringPlugin {

    public TwilioPlugin(PluginWrapper wrapper) {
        super(wrapper);
    }

}
