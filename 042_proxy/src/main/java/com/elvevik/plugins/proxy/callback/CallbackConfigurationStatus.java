/*
 * JSON request status that reports the callback port and public key on success, or a success flag
 * and message otherwise.
 */
package com.elvevik.plugins.proxy.callback;

import com.elvevik.api.json.RequestStatusImpl;

public class CallbackConfigurationStatus extends RequestStatusImpl {

	/**
	 * Stays 2222 when the message constructor is used, since only the other constructor sets it.
	 */
	int callbackPort = 2222;

	String publicKey;
	
	public CallbackConfigurationStatus(int callbackPort, String publicKey) {
		super(true);
		this.callbackPort = callbackPort;
		this.publicKey = publicKey;
	}

	public CallbackConfigurationStatus(boolean success, String message) {
		super(success, message);
	}

	public int getCallbackPort() {
		return callbackPort;
	}

	public void setCallbackPort(int callbackPort) {
		this.callbackPort = callbackPort;
	}

	public String getPublicKey() {
		return publicKey;
	}

	public void setPublicKey(String publicKey) {
		this.publicKey = publicKey;
	}

}
