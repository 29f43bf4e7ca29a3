/*
 * Holds metadata for a stored artifact: file name, content type, storage and provider identifiers
 * and byte size, declared as object fields under the resource key gitReleaseArtifact. The download
 * controller builds its response headers from filename, contentType and size, and hands the whole
 * object to the artifact service to open its bytes.
 */
package com.elvevik.plugins.changelog.entity;

import com.elvevik.api.repository.AbstractUUIDEntity;
import com.elvevik.api.template.FieldType;
import com.elvevik.api.template.ObjectDefinition;
import com.elvevik.api.template.ObjectField;

@ObjectDefinition(resourceKey = ArtifactData.RESOURCE_KEY, bundle = "changelog")
public class ArtifactData extends AbstractUUIDEntity {

	private static final long serialVersionUID = -7372077843415251997L;
	public static final String RESOURCE_KEY = "gitReleaseArtifact";

	@ObjectField(type = FieldType.TEXT)
	private String filename;

	@ObjectField(type = FieldType.TEXT)
	private String contentType;

	@ObjectField(type = FieldType.TEXT)
	private String storageId;

	@ObjectField(type = FieldType.TEXT)
	private String providerId;

	/**
	 * Boxed so that null can mean unknown size; the download then carries no Content-Length.
	 */
	@ObjectField(type = FieldType.LONG)
	private Long size;

	public String getFilename() {
		return filename;
	}
	public void setFilename(String filename) {
		this.filename = filename;
	}
	public String getContentType() {
		return contentType;
	}
	public void setContentType(String contentType) {
		this.contentType = contentType;
	}
	public String getStorageId() {
		return storageId;
	}
	public void setStorageId(String storageId) {
		this.storageId = storageId;
	}
	public String getProviderId() {
		return providerId;
	}
	public void setProviderId(String providerId) {
		this.providerId = providerId;
	}
	public Long getSize() {
		return size;
	}
	public void setSize(Long size) {
		this.size = size;
	}
	
	@Override
	public String getResourceKey() {
		// Returns the same constant used in the ObjectDefinition annotation, so both stay in step.
		return RESOURCE_KEY;
	}
	
}
