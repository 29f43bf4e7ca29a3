/*
 * Holds the one system-wide record of S3-compatible connection settings as a singleton object. The
 * object framework handles its fields through the ObjectField annotations, and the plain getters
 * and setters expose them.
 */
package com.elvevik.plugins.s3;

import com.elvevik.api.entity.ObjectType;
import com.elvevik.api.repository.SingletonUUIDEntity;
import com.elvevik.api.template.FieldOptions;
import com.elvevik.api.template.FieldType;
import com.elvevik.api.template.ObjectDefinition;
import com.elvevik.api.template.ObjectField;

/**
 * The system-wide settings of S3CompatibleStorage: the S3-compatible endpoint, its region, the
 * account's keys and the bucket that holds the attachments.
 */
@ObjectDefinition(resourceKey = S3CompatibleStorageConfig.RESOURCE_KEY, type = ObjectType.SINGLETON, system = true,
		bundle = S3CompatibleStorageConfig.RESOURCE_KEY)
public class S3CompatibleStorageConfig extends SingletonUUIDEntity {

	private static final long serialVersionUID = 1L;

	/**
	 * Serves as the resource key, the message bundle name and the objects API path segment; the
	 * test saves through /app/api/objects/ followed by this key.
	 */
	public static final String RESOURCE_KEY = "s3CompatibleStorageConfig";

	@ObjectField(type = FieldType.TEXT)
	String endpointUrl;

	/**
	 * A record that never sets a region reads as us-east-1.
	 */
	@ObjectField(type = FieldType.TEXT, defaultValue = "us-east-1")
	String region;

	@ObjectField(type = FieldType.TEXT)
	String accessKey;

	/**
	 * Flagged for automatic encryption when stored, unlike the access key, which is plain text.
	 */
	@ObjectField(type = FieldType.TEXT, options = FieldOptions.AUTOMATIC_ENCRYPTION)
	String secretKey;

	/**
	 * The bucket the attachments go to; objects land under system/attachments/<uuid>/ in it.
	 */
	@ObjectField(type = FieldType.TEXT)
	String bucket;

	@Override
	public String getResourceKey() {
		return RESOURCE_KEY;
	}

	public String getEndpointUrl() {
		return endpointUrl;
	}

	public void setEndpointUrl(String endpointUrl) {
		this.endpointUrl = endpointUrl;
	}

	public String getRegion() {
		return region;
	}

	public void setRegion(String region) {
		this.region = region;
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

	public String getBucket() {
		return bucket;
	}

	public void setBucket(String bucket) {
		this.bucket = bucket;
	}
}
