/*
 * Holds the endpoint, region, access key and secret key that S3FileScheme passes to the S3 file
 * factory for a folder.
 */
package com.elvevik.plugins.ssh.vsftp.schemes;

import com.elvevik.api.entity.ObjectType;
import com.elvevik.api.template.FieldOptions;
import com.elvevik.api.template.FieldType;
import com.elvevik.api.template.ObjectDefinition;
import com.elvevik.api.template.ObjectField;
import com.elvevik.plugins.ssh.vsftp.VirtualFolderCredentials;

/**
 * Where an S3 folder's bucket is reached (its endpoint, empty for the region's own) and the keys
 * it is reached with.
 */
@ObjectDefinition(resourceKey = "s3FolderCredentials", type = ObjectType.OBJECT)
public class S3FolderCredentials extends VirtualFolderCredentials {

	private static final long serialVersionUID = 1L;

	@ObjectField(type = FieldType.TEXT, defaultValue = "")
	String endpoint;

	/**
	 * The initializer matches the field's default value, so credentials made with new and no
	 * setRegion, as in VirtualFoldersTest, still give Region.of "us-east-1".
	 */
	@ObjectField(type = FieldType.TEXT, defaultValue = "us-east-1")
	String region = "us-east-1";

	/**
	 * Both keys carry the automatic-encryption option; the secret is a password field as well.
	 */
	@ObjectField(type = FieldType.TEXT, options = FieldOptions.AUTOMATIC_ENCRYPTION)
	String accessKey;

	@ObjectField(type = FieldType.PASSWORD, options = FieldOptions.AUTOMATIC_ENCRYPTION)
	String secretKey;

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
}
