package com.elvevik.plugins.ssh.vsftp;

import com.elvevik.api.repository.AbstractUUIDEntity;

/**
 * What a virtual folder signs in to its store with, where its scheme requires credentials
 * (embedded in the folder).
 */
public abstract class VirtualFolderCredentials extends AbstractUUIDEntity {

	private static final long serialVersionUID = 1L;

}
