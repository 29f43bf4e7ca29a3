/*
 * Stand-in for the platform that loads these plug-ins: an event, keyed by its resource key, with
 * the user and address of the thread that raised it.
 */
package com.elvevik.api.events;

import com.elvevik.api.app.App;
import com.elvevik.api.permissions.PermissionService;
import com.elvevik.api.repository.AbstractUUIDEntity;
import com.elvevik.api.servlet.Request;

import java.util.Date;

public class SystemEvent extends AbstractUUIDEntity {

	private static final long serialVersionUID = 1L;

	private final String resourceKey;
	private final EventState state;
	private final Date timestamp = new Date();
	private String eventGroup;
	private String eventDescription;
	private String username;
	private String ipAddress;

	public SystemEvent(String resourceKey) {
		this(resourceKey, EventState.SUCCESS);
	}

	public SystemEvent(String resourceKey, EventState state) {
		this.resourceKey = resourceKey;
		this.state = state;
		if (App.context() != null) {
			var user = App.bean(PermissionService.class).getCurrentUser();
			username = user == null ? null : user.getUsername();
		}
		if (Request.isAvailable()) {
			ipAddress = Request.getRemoteAddress(Request.get());
		}
	}

	@Override
	public String getResourceKey() {
		return resourceKey;
	}

	public String getEventKey() {
		return resourceKey;
	}

	public EventState getState() {
		return state;
	}

	public Date getTimestamp() {
		return timestamp;
	}

	public String getEventGroup() {
		return eventGroup;
	}

	protected void setEventGroup(String eventGroup) {
		this.eventGroup = eventGroup;
	}

	public String getEventDescription() {
		return eventDescription;
	}

	protected void setEventDescription(String eventDescription) {
		this.eventDescription = eventDescription;
	}

	public String getUsername() {
		return username;
	}

	public String getIpAddress() {
		return ipAddress;
	}
}
