/*
 * Plugin entry point that only hands its wrapper to the Spring-backed plugin base class.
 */
package com.elvevik.plugins.recaptcha;

import com.elvevik.api.spring.AbstractSpringPlugin;

import org.pf4j.PluginWrapper;

public class RecaptchaEnterprisePlugin extends AbstractSpringPlugin {

	public RecaptchaEnterprisePlugin(PluginWrapper wrapper) {
		super(wrapper);
	}

}
