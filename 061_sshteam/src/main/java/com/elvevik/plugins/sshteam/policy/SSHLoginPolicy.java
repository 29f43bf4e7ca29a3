/*
 * Defines the global authentication policy type that the device authorization page checks for in
 * requiresProcessing. @ObjectServiceBean ties it to AuthenticationPolicyService. It requires a
 * session, and the device page, which runs only for this policy, reads its fingerprint, name and
 * key from the HTTP session.
 */
package com.elvevik.plugins.sshteam.policy;

import com.elvevik.api.auth.AuthenticationPolicy;
import com.elvevik.api.auth.AuthenticationPolicyService;
import com.elvevik.api.entity.ObjectScope;
import com.elvevik.api.events.GenerateEventTemplates;
import com.elvevik.api.template.FieldType;
import com.elvevik.api.template.ObjectDefinition;
import com.elvevik.api.template.ObjectField;
import com.elvevik.api.template.ObjectServiceBean;

@ObjectDefinition(
		resourceKey = SSHLoginPolicy.RESOURCE_KEY,
		bundle = "sshLoginPolicy",
		scope = ObjectScope.GLOBAL,
		defaultColumn = "name"
)
@ObjectServiceBean(bean = AuthenticationPolicyService.class)
@GenerateEventTemplates("sshLoginPolicy")
public class SSHLoginPolicy extends AuthenticationPolicy {

	private static final long serialVersionUID = 1887073291063047983L;
	
	public static final String RESOURCE_KEY = "sshLoginPolicy";
	
	/**
	 * Both flags default to true in the annotation and in the initializer.
	 */
	@ObjectField(type = FieldType.BOOL, defaultValue = "true", view = "factors")
	Boolean passwordOnFirstPage = true;
	
	@ObjectField(type = FieldType.BOOL, defaultValue = "true", view = "factors")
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
		// Returns true; SSHAuthenticationPolicy returns false.
		return true;
	}
	
	@Override
	public String getResourceKey() {
		return RESOURCE_KEY; 
	}

}
