/*
 * Declares, through ObjectDefinition and ObjectField, a system-wide singleton object with four
 * fields read and written by plain getters and setters; its resource key also names its message
 * bundle. The enabled flag and region carry declared defaults, and the secret key is marked for
 * automatic encryption.
 */
package com.elvevik.plugins.amazon.route53;

import com.elvevik.api.entity.ObjectType;
import com.elvevik.api.repository.SingletonUUIDEntity;
import com.elvevik.api.template.FieldOptions;
import com.elvevik.api.template.FieldType;
import com.elvevik.api.template.ObjectDefinition;
import com.elvevik.api.template.ObjectField;

/**
 * The system-wide Route 53 settings that AWSDomainServiceImpl reads for each tenant's CNAME: off,
 * or the keys and region of the account that holds the tenants' parent zone.
 */
@ObjectDefinition(resourceKey = AmazonRoute53Configuration.RESOURCE_KEY, type = ObjectType.SINGLETON, system = true,
		bundle = AmazonRoute53Configuration.RESOURCE_KEY)
public class AmazonRoute53Configuration extends SingletonUUIDEntity {

	private static final long serialVersionUID = 1L;

	/**
	 * Used both as the object's resource key and as the bundle of its labels.
	 */
	public static final String RESOURCE_KEY = "amazonRoute53Config";

	/**
	 * Declared default false, so a newly made object leaves Route 53 off until it is switched on.
	 */
	@ObjectField(type = FieldType.BOOL, defaultValue = "false")
	Boolean enabled;

	@ObjectField(type = FieldType.TEXT)
	String accessKey;

	/**
	 * The AUTOMATIC_ENCRYPTION option applies to this field alone; the access key and region are
	 * plain text fields.
	 */
	@ObjectField(type = FieldType.TEXT, options = FieldOptions.AUTOMATIC_ENCRYPTION)
	String secretKey;

	/**
	 * Region used when none is entered.
	 */
	@ObjectField(type = FieldType.TEXT, defaultValue = "us-east-1")
	String region;

	@Override
	public String getResourceKey() {
		return RESOURCE_KEY;
	}

	public Boolean getEnabled() {
		return enabled;
	}

	public void setEnabled(Boolean enabled) {
		this.enabled = enabled;
	}

	public String getAccessKey() {
		return accessKey;
	}

	public void setAccessKey(String accessKey) {
		this.accessKey = accessKey;
	}

	public String getSecretKey() {
		return secretKey;
	}

	public void setSecretKey(String secretKey) {
		this.secretKey = secretKey;
	}

	public String getRegion() {
		return region;
	}

	public void setRegion(String region) {
		this.region = region;
	}
}
