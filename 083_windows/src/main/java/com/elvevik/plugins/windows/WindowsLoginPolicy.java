/*
 * Defines a global-scope authentication policy whose flags are fixed in code: it never asks for a
 * password on the first page, never requires one, reports a password as already provided, and
 * needs a session. The annotations register it with AuthenticationPolicyService and generate its
 * event templates.
 */
package com.elvevik.plugins.windows;

import com.elvevik.api.auth.AuthenticationPolicy;
import com.elvevik.api.auth.AuthenticationPolicyService;
import com.elvevik.api.entity.ObjectScope;
import com.elvevik.api.events.GenerateEventTemplates;
import com.elvevik.api.template.ObjectDefinition;
import com.elvevik.api.template.ObjectServiceBean;

@ObjectDefinition(bundle = "windowsLoginPolicy", resourceKey = "windowsLoginPolicy", 
		scope = ObjectScope.GLOBAL, defaultColumn="name")
@ObjectServiceBean(bean = AuthenticationPolicyService.class)
@GenerateEventTemplates("windowsLoginPolicy")
public class WindowsLoginPolicy extends AuthenticationPolicy {

	private static final long serialVersionUID = -3171397241055913686L;
	
	public static final String RESOURCE_KEY = "windowsLoginPolicy"; 

	public String getResourceKey() {
		return RESOURCE_KEY;
	}

	@Override
	public Boolean getPasswordOnFirstPage() {
		return false;
	}
	
	@Override
	public boolean isSessionRequired() {
		return true;
	}

	@Override
	public Boolean getPasswordRequired() {
		return false;
	}

	@Override
	public Boolean getPasswordProvided() {
		return true;
	}

}
