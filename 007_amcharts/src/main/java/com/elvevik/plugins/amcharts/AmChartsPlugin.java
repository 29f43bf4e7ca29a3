/*
 * Plugin entry point that passes its PF4J wrapper to the Spring plugin base.
 */
package com.elvevik.plugins.amcharts;

import com.elvevik.api.spring.AbstractSpringPlugin;

import org.pf4j.PluginWrapper;

public class AmChartsPlugin extends AbstractSpringPlugin {

    public AmChartsPlugin(PluginWrapper wrapper) {
        super(wrapper);
    }

}
