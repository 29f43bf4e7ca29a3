/*
 * Stand-in for the platform that loads these plug-ins: the program's start. It creates one Spring
 * context holding every platform and plug-in bean (fully qualified bean names), then PluginStarter
 * starts the plug-ins.
 */
package com.elvevik.api.app;

import org.pf4j.Extension;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.FilterType;
import org.springframework.context.annotation.FullyQualifiedAnnotationBeanNameGenerator;

@SpringBootConfiguration
@EnableAutoConfiguration
@ComponentScan(basePackages = { "com.elvevik.api", "com.elvevik.utils", "com.elvevik.plugins" },
		nameGenerator = FullyQualifiedAnnotationBeanNameGenerator.class,
		includeFilters = @ComponentScan.Filter(type = FilterType.ANNOTATION, classes = Extension.class))
public class PlatformApplication {

	public static void main(String[] args) {
		SpringApplication.run(PlatformApplication.class, args);
	}
}
