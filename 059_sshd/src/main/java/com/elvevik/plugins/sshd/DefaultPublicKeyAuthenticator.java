/*
 * Accepts an SSH public key when the connection's program user is enabled and at least one
 * AuthorizedKeyDatabase bean lists that key for the user, all within the user's tenant context.
 */
package com.elvevik.plugins.sshd;

import com.elvevik.api.app.App;
import com.elvevik.api.entity.ObjectNotFoundException;
import com.sshtools.common.auth.AbstractPublicKeyAuthenticationProvider;
import com.sshtools.common.ssh.SshConnection;
import com.sshtools.common.ssh.components.SshPublicKey;

import java.io.IOException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Signs program users in with a key that one of the AuthorizedKeyDatabase beans holds for them.
 */
@Component("defaultPkAuthentication")
public class DefaultPublicKeyAuthenticator extends AbstractPublicKeyAuthenticationProvider {

	@Autowired
	private SSHDHelper helper;

	@Override
	public boolean isAuthorizedKey(SshPublicKey key, SshConnection con) throws IOException {
		try (var ctx = helper.tryAs(con)) {
			var user = ctx.user().orElseThrow();
			if (!user.isEnabled()) {
				return false;
			}
			// The databases are asked in bean order. The first database that lists the key ends
			// the search.
			for (var database : App.beans(AuthorizedKeyDatabase.class)) {
				if (database.getAuthorizedKeys(user).contains(key)) {
					return true;
				}
			}
			// Reached when no database lists the key, including when there are no database beans.
			return false;
		} catch (ObjectNotFoundException e) {
			// An unknown username is refused in the same way as an unlisted key.
			return false;
		}
	}
}
