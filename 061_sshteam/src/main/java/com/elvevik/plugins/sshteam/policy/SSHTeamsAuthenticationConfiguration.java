/*
 * Holds the single SSH teams authentication settings object: the device trust duration and the app
 * registration biometric policy. It is registered both as a singleton object definition and as an
 * authentication config under the same resource key. The device authorization page reads the trust
 * duration whenever it issues a token.
 */
package com.elvevik.plugins.sshteam.policy;

import com.elvevik.api.auth.AuthenticationConfig;
import com.elvevik.api.entity.ObjectType;
import com.elvevik.api.repository.SingletonUUIDEntity;
import com.elvevik.api.template.FieldType;
import com.elvevik.api.template.ObjectDefinition;
import com.elvevik.api.template.ObjectField;
import com.elvevik.plugins.sshteam.apps.BiometricPolicy;

@ObjectDefinition(type = ObjectType.SINGLETON, resourceKey = SSHTeamsAuthenticationConfiguration.RESOURCE_KEY)
@AuthenticationConfig(
		resourceKey = "sshTeamsConfig", 
		icon = "fa-screen-users"
)
public class SSHTeamsAuthenticationConfiguration extends SingletonUUIDEntity  {

	private static final long serialVersionUID = 2660024767195003760L;
	
	public static final String RESOURCE_KEY = "sshTeamsConfig";

	/**
	 * Counted in minutes, since the device page passes it to DateUtils.addMinutes; the default of
	 * 1440 gives 24 hours. The value is unboxed there, so it must be set.
	 */
	@ObjectField(defaultValue = "1440", type = FieldType.INTEGER)
	Integer trustDuration;
	
	/**
	 * The default names a BiometricPolicy constant by its text.
	 */
	@ObjectField(defaultValue = "preferred", type = FieldType.ENUM)
	BiometricPolicy appRegistrationPolicy;
	
	@Override
	public String getResourceKey() {
		return RESOURCE_KEY;
	}

	public Integer getTrustDuration() {
		return trustDuration;
	}

	public void setTrustDuration(Integer trustDuration) {
		this.trustDuration = trustDuration;
	}

	public BiometricPolicy getAppRegistrationPolicy() {
		return appRegistrationPolicy;
	}

	public void setAppRegistrationPolicy(BiometricPolicy appRegistrationPolicy) {
		this.appRegistrationPolicy = appRegistrationPolicy;
	}

}
