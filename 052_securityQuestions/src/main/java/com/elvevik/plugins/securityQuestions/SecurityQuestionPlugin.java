/*
 * Plugin entry point that hands its PF4J wrapper to the Spring-based plugin base class.
 */
package com.elvevik.plugins.securityQuestions;

import com.elvevik.api.spring.AbstractSpringPlugin;

import org.pf4j.PluginWrapper;

public class SecurityQuestionPlugin extends AbstractSpringPlugin {

	public SecurityQuestionPlugin(PluginWrapper wrapper) {
		super(wrapper);
	}

	
}
