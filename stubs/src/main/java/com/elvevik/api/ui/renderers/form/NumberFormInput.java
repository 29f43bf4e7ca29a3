/*
 * Stand-in for the platform that loads these plug-ins: a labelled number input of a form.
 */
package com.elvevik.api.ui.renderers.form;

import com.elvevik.api.template.ObjectTemplate;

public class NumberFormInput extends TextFormInput {

	public NumberFormInput(ObjectTemplate template, String resourceKey, String name, String bundle) {
		super(template, resourceKey, name, bundle);
	}

	@Override
	protected String inputType() {
		return "number";
	}
}
