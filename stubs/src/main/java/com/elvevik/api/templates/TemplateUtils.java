/*
 * Stand-in for the platform that loads these plug-ins: looks up what a class's annotations say of
 * its templates.
 */
package com.elvevik.api.templates;

import com.elvevik.api.template.ObjectDefinition;

import org.apache.commons.lang3.StringUtils;

public class TemplateUtils {

	/**
	 * The bundle of the class's @ObjectDefinition, else the default given.
	 */
	public static String lookupBundleWithDefault(Class<?> clazz, String defaultBundle) {
		var def = clazz.getAnnotation(ObjectDefinition.class);
		return def == null || StringUtils.isBlank(def.bundle()) ? defaultBundle : def.bundle();
	}
}
