/*
 * Stand-in for the platform that loads these plug-ins: a user of some user database. A user has
 * its UUID from the start.
 */
package com.elvevik.api.user;

import com.elvevik.api.repository.AbstractUUIDEntity;
import com.elvevik.api.template.ObjectDefinition;
import com.elvevik.api.template.ObjectField;
import com.elvevik.utils.ITokenResolver;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.UUID;

@ObjectDefinition(resourceKey = "users")
public class User extends AbstractUUIDEntity {

	private static final long serialVersionUID = 1L;

	@ObjectField
	private String username;
	@ObjectField
	private String name;
	@ObjectField
	private String email;
	private boolean enabled = true;
	private Date lastLogin;
	private Collection<String> otherEmail = new ArrayList<>();
	private String mobilePhone;
	private Collection<String> otherTelephone = new ArrayList<>();

	public User() {
		setUuid(UUID.randomUUID().toString());
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDisplayName() {
		return name == null || name.isBlank() ? username : name;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public Date getLastLogin() {
		return lastLogin;
	}

	public void setLastLogin(Date lastLogin) {
		this.lastLogin = lastLogin;
	}

	/**
	 * The tokens a message about this user may use.
	 */
	@JsonIgnore
	public ITokenResolver getAdditionalData() {
		var data = new HashMap<String, Object>();
		data.put("username", username);
		data.put("name", getDisplayName());
		data.put("email", email);
		return () -> data;
	}

	@JsonIgnore
	public String getEventGroup() {
		return getResourceKey();
	}

	/**
	 * The user's addresses besides the primary one.
	 */
	public Collection<String> getOtherEmail() {
		return otherEmail;
	}

	public void setOtherEmail(Collection<String> otherEmail) {
		this.otherEmail = otherEmail;
	}

	public String getMobilePhone() {
		return mobilePhone;
	}

	public void setMobilePhone(String mobilePhone) {
		this.mobilePhone = mobilePhone;
	}

	/**
	 * The user's telephone numbers besides the mobile one.
	 */
	public Collection<String> getOtherTelephone() {
		return otherTelephone;
	}

	public void setOtherTelephone(Collection<String> otherTelephone) {
		this.otherTelephone = otherTelephone;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof User u && getUuid().equals(u.getUuid());
	}

	@Override
	public int hashCode() {
		return getUuid().hashCode();
	}
}
