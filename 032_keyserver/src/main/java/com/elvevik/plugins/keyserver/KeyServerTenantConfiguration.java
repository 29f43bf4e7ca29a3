/*
 * Holds the per-tenant key server settings as a singleton entity that the generic object pages
 * cannot update. Its only field is the authentication key, shown read-only in the security view.
 * The remote account service writes it when a tenant is initialised; users do not.
 */
package com.elvevik.plugins.keyserver;

import com.elvevik.api.entity.ObjectType;
import com.elvevik.api.repository.SingletonUUIDEntity;
import com.elvevik.api.template.FieldType;
import com.elvevik.api.template.ObjectDefinition;
import com.elvevik.api.template.ObjectField;
import com.elvevik.api.template.ObjectView;
import com.elvevik.api.template.ObjectViewDefinition;
import com.elvevik.api.template.ObjectViews;

@ObjectDefinition(type = ObjectType.SINGLETON,
		updatable = false,
		resourceKey = KeyServerTenantConfiguration.RESOURCE_KEY)
@ObjectViews({
	@ObjectViewDefinition(
			value = KeyServerTenantConfiguration.SECURITY_VIEW,
			bundle = KeyServerTenantConfiguration.RESOURCE_KEY)
})
public class KeyServerTenantConfiguration extends SingletonUUIDEntity {

	private static final long serialVersionUID = -8381174163654665455L;

	public static final String RESOURCE_KEY = "keyserverTenantConfig";
	
	public static final String SECURITY_VIEW = "security";
	
	// Read-only in the UI. The service fills it with a random 16-character alphanumeric string
	// when it is blank or the schema is new.
	@ObjectField(type = FieldType.TEXT, readOnly = true)
	@ObjectView(value = SECURITY_VIEW)
	String authenticationKey;

	@Override
	public String getResourceKey() {
		return RESOURCE_KEY;
	}

	public String getAuthenticationKey() {
		return authenticationKey;
	}

	public void setAuthenticationKey(String authenticationKey) {
		this.authenticationKey = authenticationKey;
	}

	

}
