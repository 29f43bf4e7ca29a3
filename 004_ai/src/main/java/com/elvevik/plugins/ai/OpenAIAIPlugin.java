/*
 * Plugin entry point; the constructor only hands the wrapper to the Spring-based parent class.
 */
package com.elvevik.plugins.ai;

import com.elvevik.api.spring.AbstractSpringPlugin;

import org.pf4j.PluginWrapper;

public class OpenAIAIPlugin extends AbstractSpringPlugin {

    public OpenAIAIPlugin(PluginWrapper wrapper) {
        super(wrapper);
    }
}
