/*
 * Plugin entry class whose constructor only passes the PF4J wrapper to the Spring plugin base
 * class.
 */
package com.elvevik.plugins.nodal.theme;

import com.elvevik.api.spring.AbstractSpringPlugin;

import org.pf4j.PluginWrapper;

public class NodalThemePlugin extends AbstractSpringPlugin {

    public NodalThemePlugin(PluginWrapper wrapper) {
        super(wrapper);
    }
}
