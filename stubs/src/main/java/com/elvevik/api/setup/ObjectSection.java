/*
 * Stand-in for the platform that loads these plug-ins: a wizard step that shows and edits the
 * object of its name.
 */
package com.elvevik.api.setup;

public class ObjectSection extends SetupSection {

	public ObjectSection(String bundle, String name, int weight) {
		super(bundle, name, null, weight);
	}
}
