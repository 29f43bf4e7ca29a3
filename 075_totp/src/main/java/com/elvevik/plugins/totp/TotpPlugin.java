package com.elvevik.plugins.totp;

import com.elvevik.api.spring.AbstractSpringPlugin;

import org.pf4j.PluginWrapper;

/**
 * Plugin class for the Totp plugin
 */
public class TotpPlugin extends AbstractSpringPlugin {

   public TotpPlugin(PluginWrapper wrapper) {
        super(wrapper);
    }

}
