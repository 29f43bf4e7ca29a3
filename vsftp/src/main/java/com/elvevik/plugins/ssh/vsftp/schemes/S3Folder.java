/*
 * Keeps an S3 folder's path and credentials as objects embedded in the folder and reports the S3
 * scheme's type.
 */
package com.elvevik.plugins.ssh.vsftp.schemes;

import com.elvevik.api.entity.ObjectType;
import com.elvevik.api.template.FieldType;
import com.elvevik.api.template.ObjectDefinition;
import com.elvevik.api.template.ObjectField;
import com.elvevik.plugins.ssh.vsftp.VirtualFolder;
import com.elvevik.plugins.ssh.vsftp.VirtualFolderCredentials;
import com.elvevik.plugins.ssh.vsftp.VirtualFolderPath;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * A folder kept in an S3 bucket (the "s3Folder" scheme named by the S3 push adapter).
 */
@ObjectDefinition(resourceKey = S3FileScheme.RESOURCE_KEY, type = ObjectType.COLLECTION, bundle = S3FileScheme.RESOURCE_KEY, defaultColumn = "name")
public class S3Folder extends VirtualFolder {

	private static final long serialVersionUID = 1L;

	@ObjectField(type = FieldType.OBJECT_EMBEDDED)
	S3FolderPath path;

	@ObjectField(type = FieldType.OBJECT_EMBEDDED)
	S3FolderCredentials credentials;

	@Override
	public S3FolderPath getPath() {
		return path;
	}

	/**
	 * The setter takes the abstract path type, so Jackson is told to read the JSON path object,
	 * such as {"bucket":"team-files"}, as an S3FolderPath.
	 */
	@Override
	@JsonDeserialize(as = S3FolderPath.class)
	public void setPath(VirtualFolderPath path) {
		// Any path other than an S3FolderPath throws ClassCastException; null is stored as is.
		this.path = (S3FolderPath) path;
	}

	/**
	 * Narrows the base method, which returns null, to this folder's stored credentials.
	 */
	@Override
	public S3FolderCredentials getCredentials() {
		return credentials;
	}

	public void setCredentials(S3FolderCredentials credentials) {
		this.credentials = credentials;
	}

	@Override
	public String getType() {
		return S3FileScheme.SCHEME_TYPE;
	}
}
