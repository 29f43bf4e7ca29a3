/*
 * Stand-in for the platform that loads these plug-ins: a check box of a form drawn as a switch.
 */
package com.elvevik.api.ui.renderers.form;

import org.jsoup.nodes.Element;

public class SwitchFormInput extends BooleanFormInput {

	public SwitchFormInput(String resourceKey, String name, String bundle) {
		super(resourceKey, name, bundle);
	}

	@Override
	protected void decorate(Element box) {
		box.attr("role", "switch");
	}
}
