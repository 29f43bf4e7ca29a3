/*
 * Stand-in for the platform that loads these plug-ins: a policy saying how a user authenticates:
 * the authenticators required, and how many of the optional ones must also be passed. The
 * post-authenticator pages are asked, with the policy in force, whether they must run.
 */
package com.elvevik.api.auth;

import com.elvevik.api.repository.AbstractUUIDEntity;
import com.elvevik.api.repository.UUIDReference;
import com.elvevik.api.role.Role;
import com.elvevik.api.template.ObjectDefinition;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

@ObjectDefinition(resourceKey = "authenticationPolicy", bundle = "authenticationPolicy")
public abstract class AuthenticationPolicy extends AbstractUUIDEntity {

	private static final long serialVersionUID = 1L;

	private String name;
	private List<AuthenticationModule> requiredAuthenticators = new ArrayList<>();
	private List<AuthenticationModule> optionalAuthenticators = new ArrayList<>();
	private int optionalRequired;
	private List<Role> roles = new ArrayList<>();
	private Integer weight = 0;
	private boolean system;

	/**
	 * True for the policy of the sign-in at /app/ui/login.
	 */
	public boolean isLoginPolicy() {
		return false;
	}

	/**
	 * True where the user gives a password under this policy.
	 */
	public Boolean getPasswordProvided() {
		return false;
	}

	/**
	 * True where the user must give a password under this policy.
	 */
	public Boolean getPasswordRequired() {
		return getPasswordProvided();
	}

	/**
	 * True for a policy made for one check of a signed-in user, which then returns to a page.
	 */
	public Boolean getPasswordOnFirstPage() {
		return getPasswordProvided();
	}

	/**
	 * True where a sign-in under this policy runs in an HTTP session.
	 */
	public boolean isSessionRequired() {
		return true;
	}

	public boolean isTemporary() {
		return false;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public List<AuthenticationModule> getRequiredAuthenticators() {
		return requiredAuthenticators;
	}

	public void setRequiredAuthenticators(Collection<AuthenticationModule> requiredAuthenticators) {
		this.requiredAuthenticators = new ArrayList<>(requiredAuthenticators);
	}

	public List<AuthenticationModule> getOptionalAuthenticators() {
		return optionalAuthenticators;
	}

	public void setOptionalAuthenticators(Collection<? extends UUIDReference> optionalAuthenticators) {
		this.optionalAuthenticators = new ArrayList<>();
		for (var r : optionalAuthenticators) {
			if (r instanceof AuthenticationModule m) {
				this.optionalAuthenticators.add(m);
			} else if (r != null) {
				var m = new AuthenticationModule();
				m.setUuid(r.getUuid());
				m.setName(r.getName());
				this.optionalAuthenticators.add(m);
			}
		}
	}

	/**
	 * How many of the optional authenticators a user must pass.
	 */
	public int getOptionalRequired() {
		return optionalRequired;
	}

	public void setOptionalRequired(int optionalRequired) {
		this.optionalRequired = optionalRequired;
	}

	public List<Role> getRoles() {
		return roles;
	}

	public void setRoles(Collection<Role> roles) {
		this.roles = new ArrayList<>(roles);
	}

	/**
	 * Of the stored policies of a kind, the one of least weight is in force.
	 */
	public Integer getWeight() {
		return weight;
	}

	public void setWeight(Integer weight) {
		this.weight = weight;
	}

	public boolean isSystem() {
		return system;
	}

	public void setSystem(boolean system) {
		this.system = system;
	}
}
