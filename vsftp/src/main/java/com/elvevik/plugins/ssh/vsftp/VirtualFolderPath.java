package com.elvevik.plugins.ssh.vsftp;

import com.elvevik.api.repository.AbstractUUIDEntity;

/**
 * Where a virtual folder's files lie in its scheme's store (embedded in the folder).
 */
public abstract class VirtualFolderPath extends AbstractUUIDEntity {

	private static final long serialVersionUID = 1L;

	/**
	 * The folder's path in the store's file factory.
	 */
	public abstract String getDestinationUri();
}
