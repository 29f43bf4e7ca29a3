package com.elvevik.plugins.amcharts;

/**
 * One bar of the session-time chart: a user's name, picture and minutes signed in.
 */
public class UserSessionTime {

	private String name;
	private UserGravatar pictureSettings;
	private long minutes;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public UserGravatar getPictureSettings() {
		return pictureSettings;
	}

	public void setPictureSettings(UserGravatar pictureSettings) {
		this.pictureSettings = pictureSettings;
	}

	public long getMinutes() {
		return minutes;
	}

	public void setMinutes(long minutes) {
		this.minutes = minutes;
	}
}
