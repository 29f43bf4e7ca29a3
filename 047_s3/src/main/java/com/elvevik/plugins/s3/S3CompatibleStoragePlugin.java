/*
 * Registers the S3 storage plugin, passing its wrapper to the Spring-aware plugin base class.
 */
package com.elvevik.plugins.s3;

import com.elvevik.api.spring.AbstractSpringPlugin;

import org.pf4j.PluginWrapper;

public class S3CompatibleStoragePlugin extends AbstractSpringPlugin {

	public S3CompatibleStoragePlugin(PluginWrapper wrapper) {
		super(wrapper);
	}


}
