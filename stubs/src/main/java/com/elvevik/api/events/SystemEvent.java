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
	private EventState state;
	private final Date timestamp = new Date();
	private String eventGroup;
	private String eventDescription;
	private String username;
	private String ipAddress;
	private String exception;

	public SystemEvent(String resourceKey) {
		this(resourceKey, EventState.SUCCESS);
	}

	/**
	 * A successful event of the group.
	 */
	public SystemEvent(String resourceKey, String eventGroup) {
		this(resourceKey, EventState.SUCCESS);
		this.eventGroup = eventGroup;
	}

	/**
	 * A failed event of the group, with its cause.
	 */
	public SystemEvent(String resourceKey, String eventGroup, Throwable exception) {
		this(resourceKey, EventState.FAILURE);
		this.eventGroup = eventGroup;
		this.exception = exception == null ? null : exception.getMessage();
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

	protected void setState(EventState state) {
		this.state = state;
	}

	protected void setUsername(String username) {
		this.username = username;
	}

	protected void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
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

	/**
	 * The message of the failure the event records, if any.
	 */
	public String getException() {
		return exception;
	}

	public String getIpAddress() {
		return ipAddress;
	}
}
