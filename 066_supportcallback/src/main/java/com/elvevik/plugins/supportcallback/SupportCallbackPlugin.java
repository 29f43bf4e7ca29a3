/*
 * Plugin entry point that passes the wrapper to the Spring plugin base and enables Font Awesome
 * Pro.
 */
package com.elvevik.plugins.supportcallback;

import com.elvevik.api.spring.AbstractSpringPlugin;
import com.elvevik.api.ui.pages.ext.EnableFontAwesomePro;

import org.pf4j.PluginWrapper;

@EnableFontAwesomePro
public class SupportCallbackPlugin extends AbstractSpringPlugin {

	public SupportCallbackPlugin(PluginWrapper wrapper) {
		super(wrapper);
	}

}
