/*
 * Plugin entry class that only hands its PF4J wrapper to the Spring plugin base.
 */
package com.elvevik.plugins.sfx.push.s3;

import com.elvevik.api.spring.AbstractSpringPlugin;

import org.pf4j.PluginWrapper;

public class S3PushPlugin extends AbstractSpringPlugin {

    public S3PushPlugin(PluginWrapper wrapper) {
        super(wrapper);
    }

}
