/*
 * Stand-in for the platform that loads these plug-ins: settings. A setting saved here (in memory)
 * wins; otherwise Spring's environment gives it (system properties, environment variables,
 * application.properties).
 */
package com.elvevik.api.app;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Service;

@Service
public class PropertyService {

	@Autowired
	private Environment environment;

	private final Map<String, String> saved = new ConcurrentHashMap<>();

	public String getString(String name, String defaultValue) {
		var value = saved.get(name);
		return value != null ? value : environment.getProperty(name, defaultValue);
	}

	public boolean getBoolean(String name, boolean defaultValue) {
		return Boolean.parseBoolean(getString(name, String.valueOf(defaultValue)));
	}

	public void setBoolean(String name, boolean value) {
		saved.put(name, String.valueOf(value));
	}

	/**
	 * The system-wide setting, or else the default, saved. Settings here are one set for every
	 * tenant, so this is getStringOrSaveDefault.
	 */
	public String getSystemStringOrSaveDefault(String name, String defaultValue) {
		return getStringOrSaveDefault(name, defaultValue);
	}

	/**
	 * The setting, or else the default, saved so that later calls give the same value.
	 */
	public String getStringOrSaveDefault(String name, String defaultValue) {
		var value = getString(name, null);
		return value != null ? value : saved.computeIfAbsent(name, k -> defaultValue);
	}
}
