package com.elvevik.plugins.telegram;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/**
 * The answer of the Bot API's getUpdates: ok, and the updates in ascending id order.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class TelegramResponse {

	private boolean ok;

	private List<TelegramUpdate> result;

	public boolean isOk() {
		return ok;
	}

	public void setOk(boolean ok) {
		this.ok = ok;
	}

	public List<TelegramUpdate> getResult() {
		return result;
	}

	public void setResult(List<TelegramUpdate> result) {
		this.result = result;
	}
}
