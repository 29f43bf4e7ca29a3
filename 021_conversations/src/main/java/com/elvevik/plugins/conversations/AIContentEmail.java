package com.elvevik.plugins.conversations;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * An e-mail address the AI found in a comment or mail.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AIContentEmail {

	String emailAddress;

	public String getEmailAddress() {
		return emailAddress;
	}

	public void setEmailAddress(String emailAddress) {
		this.emailAddress = emailAddress;
	}
}
