/*
 * The two channels an alert summary can be sent through.
 */
package com.elvevik.plugins.alertmessages;

public enum AlertMessageType {

	EMAIL, SMS;
	
}
