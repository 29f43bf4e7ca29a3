/*
 * Stand-in for the platform that loads these plug-ins: the pf4j plug-in manager of plug-ins
 * installed at run time, over the folder of the setting elvevik.plugins.dir (default "plugins").
 */
package com.elvevik.api.plugins;

import java.nio.file.Path;

import org.pf4j.spring.SpringPluginManager;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class PluginManagerConfiguration {

	@Bean
	public SpringPluginManager springPluginManager(@Value("${elvevik.plugins.dir:plugins}") String folder) {
		return new SpringPluginManager(Path.of(folder));
	}
}
