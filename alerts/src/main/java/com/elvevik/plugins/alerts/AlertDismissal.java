package com.elvevik.plugins.alerts;

import com.elvevik.api.repository.AbstractUUIDEntity;

/**
 * A stored dismissal of one monitor's alert, by one user (owner is the user's UUID) or, for a
 * system or tenant alert, by all of the tenant's administrators (owner is empty). Its created date
 * is when it was dismissed.
 */
public class AlertDismissal extends AbstractUUIDEntity {

	private static final long serialVersionUID = 1L;

	private String alertId;
	private String owner;
	private Alert.Dismission dismission;
	/** The alert's type, key and arguments when dismissed. */
	private String state;
	/** The program's version when dismissed. */
	private String version;

	public String getAlertId() {
		return alertId;
	}

	public void setAlertId(String alertId) {
		this.alertId = alertId;
	}

	public String getOwner() {
		return owner;
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}

	public Alert.Dismission getDismission() {
		return dismission;
	}

	public void setDismission(Alert.Dismission dismission) {
		this.dismission = dismission;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}
}
