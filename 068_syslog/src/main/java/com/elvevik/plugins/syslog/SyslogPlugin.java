/*
 * Plugin entry point that passes its wrapper unchanged to the Spring-based plugin base class.
 */
package com.elvevik.plugins.syslog;

import com.elvevik.api.spring.AbstractSpringPlugin;

import org.pf4j.PluginWrapper;

public class SyslogPlugin extends AbstractSpringPlugin {

    public SyslogPlugin(PluginWrapper wrapper) {
        super(wrapper);
    }
}
