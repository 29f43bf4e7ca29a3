/*
 * Lists the audiences a topic can have; Topic reads an unset value as Customer.
 */
package com.elvevik.plugins.ticketing.topics;

public enum TopicVisibility {
	Customer,
	Private_Message,
	Public_Forum
}
