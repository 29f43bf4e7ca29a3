package com.elvevik.plugins.authentication.policies.reset;

import com.elvevik.api.auth.AuthenticationModule;
import com.elvevik.api.repository.UUIDEntity;

import java.util.ArrayList;
import java.util.Collection;

/**
 * The authenticators chosen in the setup wizard for a new policy: its name, those required, those
 * optional and how many of the optional ones a user must pass.
 */
public class SelectModules extends UUIDEntity {

	private static final long serialVersionUID = 1L;

	private String name;
	private Collection<AuthenticationModule> requiredModules = new ArrayList<>();
	private Collection<AuthenticationModule> optionalModules = new ArrayList<>();
	private int requireOptional;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Collection<AuthenticationModule> getRequiredModules() {
		return requiredModules;
	}

	public void setRequiredModules(Collection<AuthenticationModule> requiredModules) {
		this.requiredModules = requiredModules;
	}

	public Collection<AuthenticationModule> getOptionalModules() {
		return optionalModules;
	}

	public void setOptionalModules(Collection<AuthenticationModule> optionalModules) {
		this.optionalModules = optionalModules;
	}

	public int getRequireOptional() {
		return requireOptional;
	}

	public void setRequireOptional(int requireOptional) {
		this.requireOptional = requireOptional;
	}
}
