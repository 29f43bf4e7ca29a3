/*
 * Fixed-flag global authentication policy like the Windows login one, but marked secondary-only.
 * It does not override getPasswordProvided, so that value comes from AuthenticationPolicy. It
 * requires a session and never requires a password or shows one on the first page.
 */
package com.elvevik.plugins.windows;

import com.elvevik.api.auth.AuthenticationPolicy;
import com.elvevik.api.auth.AuthenticationPolicyService;
import com.elvevik.api.entity.ObjectScope;
import com.elvevik.api.events.GenerateEventTemplates;
import com.elvevik.api.template.ObjectDefinition;
import com.elvevik.api.template.ObjectServiceBean;

/**
 * The bundle is shared with the login policy, while the resource key and event templates use
 * "windowsRdpPolicy".
 */
@ObjectDefinition(bundle = "windowsLoginPolicy", resourceKey = WindowsRDPPolicy.RESOURCE_KEY, 
		scope = ObjectScope.GLOBAL, defaultColumn="name")
@ObjectServiceBean(bean = AuthenticationPolicyService.class)
@GenerateEventTemplates("windowsRdpPolicy")
public class WindowsRDPPolicy extends AuthenticationPolicy {

	private static final long serialVersionUID = -3171397241055913686L;
	
	public static final String RESOURCE_KEY = "windowsRdpPolicy"; 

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
	public Boolean isSecondaryOnly() {
		return true;
	}

}
