/*
 * Stand-in for the platform that loads these plug-ins: an event a user's own action raised, naming
 * the user and the address it came from.
 */
package com.elvevik.api.events;

public class UserGeneratedEvent extends SystemEvent {

	private static final long serialVersionUID = 1L;

	private String name;

	public UserGeneratedEvent(String resourceKey, String eventGroup) {
		super(resourceKey, eventGroup);
	}

	public UserGeneratedEvent(String resourceKey, String eventGroup, Throwable exception) {
		super(resourceKey, eventGroup, exception);
	}

	/**
	 * The user's display name.
	 */
	public String getName() {
		return name;
	}

	protected void setName(String name) {
		this.name = name;
	}

	@Override
	public void setUsername(String username) {
		super.setUsername(username);
	}

	@Override
	public void setIpAddress(String ipAddress) {
		super.setIpAddress(ipAddress);
	}

	@Override
	public void setState(EventState state) {
		super.setState(state);
	}
}
