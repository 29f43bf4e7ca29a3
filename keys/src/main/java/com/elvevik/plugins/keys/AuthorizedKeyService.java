/*
 * Key operations beyond the generic object operations it inherits.
 */
package com.elvevik.plugins.keys;

import com.elvevik.api.entity.AbstractUUIDObjectService;
import com.elvevik.api.user.User;
import com.sshtools.common.ssh.components.SshPublicKey;

import java.io.IOException;
import java.util.Collection;

public interface AuthorizedKeyService extends AbstractUUIDObjectService<AuthorizedKey> {

	/**
	 * Keys whose principal equals the user's UUID, expired ones included.
	 */
	Collection<AuthorizedKey> getAuthorizedKeys(User user);

	AuthorizedKey importAuthorizedKey(SshPublicKey key, String name, User user) throws IOException;

	void deleteKey(AuthorizedKey key);
}
