/*
 * Wires the AI authenticator into the platform at two points. On application startup it looks up
 * the AIAuthenticationProvider bean and registers AIInterviewPage as that provider's
 * authentication page. When a tenant is initialised, it may create a biometric index on the face
 * collection.
 */
package com.elvevik.plugins.auth.ai;

import com.elvevik.api.app.ApplicationServiceImpl;
import com.elvevik.api.app.StartupAware;
import com.elvevik.api.auth.AuthenticationProvider;
import com.elvevik.api.auth.AuthenticationService;
import com.elvevik.api.db.BiometricDatabase;
import com.elvevik.api.permissions.AuthenticatedService;
import com.elvevik.api.tenant.Tenant;
import com.elvevik.api.tenant.TenantAware;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class AIAuthenticationServiceImpl extends AuthenticatedService implements AIAuthenticationService, StartupAware,
		TenantAware {

	/**
	 * This is the same collection name that FaceDetectionService uses for saving, checking and
	 * reading face data, so the index is built on that service's collection.
	 */
	private static final String AI_VERIFICATION_COLLECTION = "biometricFaceDetection";
	
	static Logger log = LoggerFactory.getLogger(AIAuthenticationServiceImpl.class);

	@Autowired
	private AuthenticationService authenticationService;

	@Autowired
	private BiometricDatabase biometricDatabase;


	@Override
	public void initializeTenant(Tenant tenant, boolean newSchema) {
		// Indexes are created only for a new schema, unless the elvevik.forceBioIndexCreation
		// system property is set to true.
		if(newSchema || Boolean.getBoolean("elvevik.forceBioIndexCreation")) {
			biometricDatabase.createBiometricIndex(tenant, AI_VERIFICATION_COLLECTION);
		}
	}
	
	@Override
	public void onApplicationStartup() {
		// The provider is fetched from the application container and cast, so the page is paired
		// with the container's provider bean.
		authenticationService.registerAuthenticationPage(
				(AuthenticationProvider) ApplicationServiceImpl.getInstance().getBean(AIAuthenticationProvider.class),
				AIInterviewPage.class);
	}

}
