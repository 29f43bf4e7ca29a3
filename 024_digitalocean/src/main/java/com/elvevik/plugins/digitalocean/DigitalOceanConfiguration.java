/*
 * Defines a system singleton object that holds DigitalOcean settings split across two views. The
 * API view holds the OAuth key, and the DNS view holds a CNAME value. Each field's annotation
 * names its view, and both views take their labels from the bundle named by RESOURCE_KEY.
 */
package com.elvevik.plugins.digitalocean;

import com.elvevik.api.entity.ObjectType;
import com.elvevik.api.repository.SingletonUUIDEntity;
import com.elvevik.api.template.FieldOptions;
import com.elvevik.api.template.FieldType;
import com.elvevik.api.template.ObjectDefinition;
import com.elvevik.api.template.ObjectField;
import com.elvevik.api.template.ObjectViewDefinition;
import com.elvevik.api.template.ObjectViews;

@ObjectDefinition(resourceKey = DigitalOceanConfiguration.RESOURCE_KEY, type = ObjectType.SINGLETON, system = true)
@ObjectViews(value = { @ObjectViewDefinition(value = DigitalOceanConfiguration.DNS_VIEWS, bundle = DigitalOceanConfiguration.RESOURCE_KEY), 
					   @ObjectViewDefinition(value = DigitalOceanConfiguration.API_VIEW, bundle = DigitalOceanConfiguration.RESOURCE_KEY, weight = 50) })
public class DigitalOceanConfiguration extends SingletonUUIDEntity {
	
	public static final String RESOURCE_KEY = "digitalOceanConfiguration";
	public static final String DNS_VIEWS = "dns";
	public static final String API_VIEW = "api";
	
	// The key is flagged for automatic encryption and is shown only in the API view.
	@ObjectField(type = FieldType.TEXT, defaultValue = "", options = FieldOptions.AUTOMATIC_ENCRYPTION, view = API_VIEW)
	String oauthKey;
	
	@ObjectField(type = FieldType.TEXT, defaultValue = "", view = DNS_VIEWS)
	String cname;

	public String getOauthKey() {
		return oauthKey;
	}

	public void setOauthKey(String oauthKey) {
		this.oauthKey = oauthKey;
	}

	public String getCname() {
		return cname;
	}

	public void setCname(String cname) {
		this.cname = cname;
	}

}
