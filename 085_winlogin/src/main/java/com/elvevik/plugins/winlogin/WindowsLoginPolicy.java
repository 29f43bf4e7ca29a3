/*
 * Declares a global login authentication policy stored under the "windowsLoginPolicy" key, served
 * by the authentication policy service and given event templates. Every getter returns a fixed
 * answer. The first page shows no password field, no session is needed, no password is required, a
 * password counts as already provided, and the policy counts as a login policy.
 */
package com.elvevik.plugins.winlogin;

import com.elvevik.api.auth.AuthenticationPolicyService;
import com.elvevik.api.auth.LoginAuthenticationPolicy;
import com.elvevik.api.entity.ObjectScope;
import com.elvevik.api.events.GenerateEventTemplates;
import com.elvevik.api.template.ObjectDefinition;
import com.elvevik.api.template.ObjectServiceBean;

@ObjectDefinition(bundle = WindowsLoginPolicy.RESOURCE_KEY, resourceKey = WindowsLoginPolicy.RESOURCE_KEY, scope = ObjectScope.GLOBAL, defaultColumn = "name")
@ObjectServiceBean(bean = AuthenticationPolicyService.class)
@GenerateEventTemplates("windowsLoginPolicy")
public class WindowsLoginPolicy  extends LoginAuthenticationPolicy {

	private static final long serialVersionUID = -3171397241055913686L;
	
	public static final String RESOURCE_KEY = "windowsLoginPolicy";
	
	@Override
	public String getResourceKey() {
		return RESOURCE_KEY;
	}
	
	public Boolean getPasswordOnFirstPage() {
		return Boolean.FALSE;
	}
	
	public boolean isSessionRequired() {
		return false;
	}
	
	public Boolean getPasswordRequired() {
		return false;
	}

	/**
	 * Fixed true. The RDP policy has no such getter.
	 */
	public Boolean getPasswordProvided() {
		return true;
	}
	
	@Override
	public boolean isLoginPolicy() {
		return true;
	}
}
