/*
 * Event raised with the key formSubmission.event and the "users" argument, carrying the contact
 * form starter and the submitted form template; only the starter has a getter.
 */
package com.elvevik.plugins.conversations.starters.forms;

import com.elvevik.api.events.UserGeneratedEvent;

public class FormEvent extends UserGeneratedEvent {

	private static final long serialVersionUID = 2377170892175453543L;

	public static final String EVENT_KEY = "formSubmission.event";
	
	ContactFormStarter starter;
	StarterFormTemplate form;
	
	public FormEvent(ContactFormStarter starter, StarterFormTemplate form) {
		super(EVENT_KEY, "users");
		this.starter = starter;
		this.form = form;
	}
	
	public ContactFormStarter getStarter() {
		return starter;
	}
	
}
