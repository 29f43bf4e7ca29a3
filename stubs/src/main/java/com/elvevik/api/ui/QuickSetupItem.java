/*
 * Stand-in for the platform that loads these plug-ins: a link offered among the quick set-up
 * steps.
 */
package com.elvevik.api.ui;

import org.pf4j.ExtensionPoint;

public interface QuickSetupItem extends ExtensionPoint {

	String getBundle();

	String getI18n();

	String getLink();

	boolean isEnabled();
}
