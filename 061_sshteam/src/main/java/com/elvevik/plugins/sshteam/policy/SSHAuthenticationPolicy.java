/*
 * Defines a global-scope authentication policy type with its own resource key, bundle and event
 * templates. It exposes two password flags and reports that no session is required. It is a
 * separate type from SSHLoginPolicy, which the device authorization page keys on.
 */
package com.elvevik.plugins.sshteam.policy;

import com.elvevik.api.auth.AuthenticationPolicy;
import com.elvevik.api.entity.ObjectScope;
import com.elvevik.api.events.GenerateEventTemplates;
import com.elvevik.api.template.FieldType;
import com.elvevik.api.template.ObjectDefinition;
import com.elvevik.api.template.ObjectField;

@ObjectDefinition(
		resourceKey = SSHAuthenticationPolicy.RESOURCE_KEY,
		bundle = "sshAuthenticationPolicy",
		scope = ObjectScope.GLOBAL,
		defaultColumn = "name")
@GenerateEventTemplates("sshAuthenticationPolicy")
public class SSHAuthenticationPolicy extends AuthenticationPolicy {

	private static final long serialVersionUID = -140524731903435097L;

	public static final String RESOURCE_KEY = "sshAuthenticationPolicy";
	
	/**
	 * Boxed flags, both set to true by their initializers; the overriding getters return them
	 * unchanged.
	 */
	@ObjectField(type = FieldType.BOOL, defaultValue = "false", view = "factors")
	Boolean passwordOnFirstPage = true;
	
	@ObjectField(type = FieldType.BOOL, defaultValue = "false", view = "factors")
	Boolean passwordRequired = true;

	@Override
	public Boolean getPasswordOnFirstPage() {
		return passwordOnFirstPage;
	}
	
	@Override
	public Boolean getPasswordRequired() {
		return passwordRequired;
	}
	
	@Override
	public boolean isSessionRequired() {
		// Unlike SSHLoginPolicy, this returns false.
		return false;
	}

	@Override
	public String getResourceKey() {
		return RESOURCE_KEY;
	}
}
