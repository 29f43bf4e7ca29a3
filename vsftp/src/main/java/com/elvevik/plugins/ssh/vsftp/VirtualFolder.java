package com.elvevik.plugins.ssh.vsftp;

import com.elvevik.api.repository.AssignableUUIDEntity;
import com.elvevik.api.template.FieldType;
import com.elvevik.api.template.ObjectField;

/**
 * A folder the users and roles it is assigned to see over SFTP at its mount path. Its scheme
 * (by type) keeps its files; each scheme's folders are objects of their own resource key.
 */
public abstract class VirtualFolder extends AssignableUUIDEntity {

	private static final long serialVersionUID = 1L;

	@ObjectField(type = FieldType.TEXT)
	String name;

	@ObjectField(type = FieldType.TEXT)
	String mountPath;

	@ObjectField(type = FieldType.BOOL, defaultValue = "false")
	boolean system;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getMountPath() {
		return mountPath;
	}

	public void setMountPath(String mountPath) {
		this.mountPath = mountPath;
	}

	public boolean isSystem() {
		return system;
	}

	public void setSystem(boolean system) {
		this.system = system;
	}

	public abstract VirtualFolderPath getPath();

	public abstract void setPath(VirtualFolderPath path);

	/**
	 * The folder's credentials, where its scheme requires them.
	 */
	public VirtualFolderCredentials getCredentials() {
		return null;
	}

	/**
	 * The type of the folder's scheme.
	 */
	public abstract String getType();
}
