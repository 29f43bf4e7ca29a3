/*
 * Declares a singleton configuration object that holds two single-character delimiters, one for
 * tenants and one for devices. Each delimiter is set both in the field annotation default and in
 * the field initializer, so the two agree. The proxy authenticators' comments describe usernames
 * that carry such delimiter tokens.
 */
package com.elvevik.plugins.proxy;

import com.elvevik.api.entity.ObjectType;
import com.elvevik.api.repository.SingletonUUIDEntity;
import com.elvevik.api.template.FieldType;
import com.elvevik.api.template.ObjectDefinition;
import com.elvevik.api.template.ObjectField;
import com.elvevik.api.template.ValidationType;
import com.elvevik.api.template.Validator;

@ObjectDefinition(resourceKey = ProxyConfiguration.RESOURCE_KEY, type = ObjectType.SINGLETON)
public class ProxyConfiguration extends SingletonUUIDEntity {

	private static final long serialVersionUID = -6274499619385090410L;
	
	public static final String RESOURCE_KEY = "proxyConfig";

	/**
	 * A length validation with value 1 applies here. A failure reports the delimiter.invalid key
	 * from the proxyConfig bundle, the same string as RESOURCE_KEY.
	 */
	@ObjectField(type = FieldType.TEXT, defaultValue = "#")
	@Validator(type = ValidationType.LENGTH, value = "1", bundle = "proxyConfig",  i18n = "delimiter.invalid")
	String tenantDelimiter = "#";
	
	@ObjectField(type = FieldType.TEXT, defaultValue = "@")
	@Validator(type = ValidationType.LENGTH, value = "1", bundle = "proxyConfig", i18n = "delimiter.invalid")
	String deviceDelimiter = "@";

	public String getTenantDelimiter() {
		return tenantDelimiter;
	}

	public void setTenantDelimiter(String tenantDelimiter) {
		this.tenantDelimiter = tenantDelimiter;
	}

	public String getDeviceDelimiter() {
		return deviceDelimiter;
	}

	public void setDeviceDelimiter(String deviceDelimiter) {
		this.deviceDelimiter = deviceDelimiter;
	}

	@Override
	public String getResourceKey() {
		return RESOURCE_KEY;
	}

}
