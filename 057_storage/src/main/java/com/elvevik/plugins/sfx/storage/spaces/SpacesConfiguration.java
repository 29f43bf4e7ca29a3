/*
 * Singleton settings for the object-storage backend: access key, secret, endpoint and region, plus
 * the default space given to each new tenant. The annotations register it as a system singleton
 * with an endpoint view and a credentials view, the latter weighted 50. The first four fields are
 * stored with automatic encryption and default to empty strings. SpacesFileScheme reads the key,
 * secret and endpoint to build its S3 factory. SpaceAllocationServiceImpl copies tenantDefault
 * into each new tenant's allocation.
 */
package com.elvevik.plugins.sfx.storage.spaces;

import com.elvevik.api.entity.ObjectType;
import com.elvevik.api.repository.SingletonUUIDEntity;
import com.elvevik.api.template.FieldOptions;
import com.elvevik.api.template.FieldRenderer;
import com.elvevik.api.template.FieldType;
import com.elvevik.api.template.ObjectDefinition;
import com.elvevik.api.template.ObjectField;
import com.elvevik.api.template.ObjectViewDefinition;
import com.elvevik.api.template.ObjectViews;

@ObjectDefinition(resourceKey = SpacesConfiguration.RESOURCE_KEY, type = ObjectType.SINGLETON, system = true)
@ObjectViews({
	@ObjectViewDefinition(value = SpacesConfiguration.ENDPOINT_VIEW, bundle = SpacesConfiguration.RESOURCE_KEY),
	@ObjectViewDefinition(value = SpacesConfiguration.CREDENTIALS_VIEW, bundle = SpacesConfiguration.RESOURCE_KEY, weight = 50)
})
public class SpacesConfiguration extends SingletonUUIDEntity {

	private static final long serialVersionUID = 8018165575423877798L;

	public final static String RESOURCE_KEY = "spacesConfiguration";
	public final static String TENANT_VIEW = "tenantView";
	public final static String ENDPOINT_VIEW = "endpointView";
	public final static String CREDENTIALS_VIEW = "credentialsView";
	
	@ObjectField(type = FieldType.TEXT, defaultValue = "", options = FieldOptions.AUTOMATIC_ENCRYPTION, view = CREDENTIALS_VIEW)
	String key;
	
	// Shown through the set-password renderer, unlike the key, which is a plain text field.
	@ObjectField(type = FieldType.PASSWORD, defaultValue = "", options = FieldOptions.AUTOMATIC_ENCRYPTION, view = CREDENTIALS_VIEW, renderer = FieldRenderer.SET_PASSWORD)
	String secret;
	
	@ObjectField(type = FieldType.TEXT, defaultValue = "", options = FieldOptions.AUTOMATIC_ENCRYPTION, view = ENDPOINT_VIEW)
	String endpoint;
	
	@ObjectField(type = FieldType.TEXT, defaultValue = "", options = FieldOptions.AUTOMATIC_ENCRYPTION, view = ENDPOINT_VIEW)
	String region;
	
	// Not encrypted, and kept as text with a unit, such as the "250GB" default; it is copied
	// verbatim into new allocations.
	@ObjectField(type = FieldType.TEXT, defaultValue = "250GB", view = TENANT_VIEW)
	String tenantDefault;

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getSecret() {
		return secret;
	}

	public void setSecret(String secret) {
		this.secret = secret;
	}

	public String getEndpoint() {
		return endpoint;
	}

	public void setEndpoint(String endpoint) {
		this.endpoint = endpoint;
	}

	public String getRegion() {
		return region;
	}

	public void setRegion(String region) {
		this.region = region;
	}

	@Override
	public String getResourceKey() {
		return RESOURCE_KEY;
	}

	public String getTenantDefault() {
		return tenantDefault;
	}

	public void setTenantDefault(String tenantDefault) {
		this.tenantDefault = tenantDefault;
	}

}
