package com.elvevik.plugins.conversations.starters.forms.contact;

import com.elvevik.api.ui.PageDependencies;
import com.elvevik.api.ui.PageProcessors;
import com.elvevik.api.ui.RequestPage;

import org.pf4j.Extension;

/**
 * The contact form of one contact-form starter as its own page, reached through
 * contact-form/{uuid}.
 */
@Extension
@RequestPage(path = "contact-form/{uuid}")
@PageDependencies(extensions = { "jquery", "bootstrap", "fontawesome", "elvevik-utils", "elvevik-forms" })
@PageProcessors(extensions = "i18n")
public class ContactFormPage extends AbstractFormPage {

	public String getUri() {
		return "contact-form";
	}
}
