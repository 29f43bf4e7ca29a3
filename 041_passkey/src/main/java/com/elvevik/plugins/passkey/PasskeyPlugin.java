/*
 * Plugin entry point that only hands its PF4J wrapper to the Spring-backed plugin base class.
 */
package com.elvevik.plugins.passkey;

import com.elvevik.api.spring.AbstractSpringPlugin;

import org.pf4j.PluginWrapper;

public class PasskeyPlugin extends AbstractSpringPlugin {

    public PasskeyPlugin(PluginWrapper wrapper) {
        super(wrapper);
    }
}
