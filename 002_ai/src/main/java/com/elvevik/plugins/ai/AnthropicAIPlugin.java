/*
 * Plugin entry point that passes its wrapper to the shared Spring plugin base.
 */
package com.elvevik.plugins.ai;

import com.elvevik.api.spring.AbstractSpringPlugin;

import org.pf4j.PluginWrapper;

public class AnthropicAIPlugin extends AbstractSpringPlugin {

    public AnthropicAIPlugin(PluginWrapper wrapper) {
        super(wrapper);
    }

}
