/*
 * Authentication policy object for VPN client sign-in, with two Boolean fields that are both true
 * on a new object. One says whether the password is asked on the first page, the other whether it
 * is required. getPasswordRequired overrides the base policy's getter, so callers holding an
 * AuthenticationPolicy get this field's value.
 */
package com.elvevik.plugins.nodal.vpnserver;

import com.elvevik.api.auth.AuthenticationPolicy;
import com.elvevik.api.events.GenerateEventTemplates;
import com.elvevik.api.template.FieldType;
import com.elvevik.api.template.ObjectDefinition;
import com.elvevik.api.template.ObjectField;

/**
 * How users of the VPN client sign in: whether the password is asked on the first page and
 * whether it is required.
 */
@ObjectDefinition(resourceKey = VPNAuthenticationPolicy.RESOURCE_KEY, defaultColumn = "name")
@GenerateEventTemplates(VPNAuthenticationPolicy.RESOURCE_KEY)
public class VPNAuthenticationPolicy extends AuthenticationPolicy {

	private static final long serialVersionUID = 4826370926172305317L;

	public static final String RESOURCE_KEY = "vPNAuthenticationPolicy";

	@ObjectField(type = FieldType.BOOL)
	private Boolean passwordOnFirstPage = true;

	@ObjectField(type = FieldType.BOOL)
	private Boolean passwordRequired = true;

	public Boolean getPasswordOnFirstPage() {
		return passwordOnFirstPage;
	}

	public void setPasswordOnFirstPage(Boolean passwordOnFirstPage) {
		this.passwordOnFirstPage = passwordOnFirstPage;
	}

	@Override
	public Boolean getPasswordRequired() {
		return passwordRequired;
	}

	public void setPasswordRequired(Boolean passwordRequired) {
		this.passwordRequired = passwordRequired;
	}

	@Override
	public String getResourceKey() {
		return RESOURCE_KEY;
	}
}
