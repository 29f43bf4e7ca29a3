/*
 * Defines a PF4J extension point that plugins implement to supply the SSH public keys a given user
 * may authenticate with.
 */
package com.elvevik.plugins.sshd;

import com.elvevik.api.user.User;
import com.sshtools.common.ssh.components.SshPublicKey;

import java.io.IOException;
import java.util.Collection;

import org.pf4j.ExtensionPoint;

public interface AuthorizedKeyDatabase extends ExtensionPoint {

	/**
	 * Implementations may report a failure to load keys by throwing IOException.
	 */
	Collection<SshPublicKey> getAuthorizedKeys(User username) throws IOException;

}
