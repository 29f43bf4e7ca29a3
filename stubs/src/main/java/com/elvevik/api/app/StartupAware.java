/*
 * Stand-in for the platform that loads these plug-ins: beans told once the program has started.
 */
package com.elvevik.api.app;

public interface StartupAware {

	void onApplicationStartup();
}
