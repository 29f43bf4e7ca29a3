/*
 * Plugin entry class that hands its wrapper to the Spring-based plugin base class.
 */
package com.elvevik.plugins.amazon.route53;

import com.elvevik.api.spring.AbstractSpringPlugin;

import org.pf4j.PluginWrapper;

public class Route53Plugin extends AbstractSpringPlugin {

    public Route53Plugin(PluginWrapper wrapper) {
        super(wrapper);
    }

}
