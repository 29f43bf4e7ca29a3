package com.elvevik.plugins.conversations;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The AI's reply to a conversation: the response, whether to respond or close, its confidence and
 * rationale.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AIResponse {

	public int confidence;
	String response;
	String rationale;
	boolean close;
	boolean respond;

	public int getConfidence() {
		return confidence;
	}

	public String getResponse() {
		return response;
	}

	public String getRationale() {
		return rationale;
	}

	public boolean isClose() {
		return close;
	}

	public boolean isRespond() {
		return respond;
	}
}
