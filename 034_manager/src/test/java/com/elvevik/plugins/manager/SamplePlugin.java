package com.elvevik.plugins.manager;

import org.pf4j.Plugin;
import org.pf4j.PluginWrapper;

/**
 * The entry class of the plug-in the tests publish to a repository folder and install.
 */
public class SamplePlugin extends Plugin {

	public SamplePlugin(PluginWrapper wrapper) {
		super(wrapper);
	}
}
