/*
 * Stand-in for the platform that loads these plug-ins: a page showing the form of one object, made
 * in onCreate.
 */
package com.elvevik.api.ui;

import com.elvevik.api.entity.AbstractObject;

import java.io.FileNotFoundException;

public interface ObjectPage {

	default void onCreate() throws FileNotFoundException {
	}

	AbstractObject getObject();
}
