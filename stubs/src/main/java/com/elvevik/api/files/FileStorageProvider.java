/*
 * Stand-in for the platform that loads these plug-ins: the record of a file storage (a
 * FileAttachmentStorage extension), under the storage's UUID, kept by the system tenant.
 */
package com.elvevik.api.files;

import com.elvevik.api.repository.AbstractUUIDEntity;

public class FileStorageProvider extends AbstractUUIDEntity {

	private static final long serialVersionUID = 1L;

	private String name;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
