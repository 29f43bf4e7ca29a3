/*
 * Contract for one check-and-notify pass, called by the scheduled task.
 */
package com.elvevik.plugins.alertmessages;

public interface AlertMessagesService {

	void checkAlerts();
}
