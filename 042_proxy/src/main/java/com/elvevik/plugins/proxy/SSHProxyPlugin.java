/*
 * Plugin entry point that passes the PF4J wrapper to the Spring plugin base and enables Font
 * Awesome Pro.
 */
package com.elvevik.plugins.proxy;

import com.elvevik.api.spring.AbstractSpringPlugin;
import com.elvevik.api.ui.pages.ext.EnableFontAwesomePro;

import org.pf4j.PluginWrapper;

@EnableFontAwesomePro
public class SSHProxyPlugin extends AbstractSpringPlugin {

	public SSHProxyPlugin(PluginWrapper wrapper) {
		super(wrapper);
	}
}
