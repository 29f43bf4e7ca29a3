/*
 * PF4J plugin class that only hands its wrapper to the Spring-aware base class.
 */
package com.elvevik.plugins.sfx.storage;

import com.elvevik.api.spring.AbstractSpringPlugin;

import org.pf4j.PluginWrapper;

public class StoragePlugin extends AbstractSpringPlugin {

	public StoragePlugin(PluginWrapper wrapper) {
		super(wrapper);
	}
}
