/*
 * Plugin entry point that only hands the PF4J wrapper to the Spring plugin base.
 */
package com.elvevik.plugins.telegram;

import com.elvevik.api.spring.AbstractSpringPlugin;

import org.pf4j.PluginWrapper;

public class TelegramBotsPlugin extends AbstractSpringPlugin {

    public TelegramBotsPlugin(PluginWrapper wrapper) {
        super(wrapper);
    }

}
