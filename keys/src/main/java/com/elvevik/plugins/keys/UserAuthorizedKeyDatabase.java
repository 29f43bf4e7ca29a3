/*
 * Gives the SSH server, as an AuthorizedKeyDatabase extension, the keys a user holds, parsed back
 * from their stored OpenSSH text, with expired keys skipped.
 */
package com.elvevik.plugins.keys;

import com.elvevik.api.user.User;
import com.elvevik.plugins.sshd.AuthorizedKeyDatabase;
import com.sshtools.common.publickey.SshKeyUtils;
import com.sshtools.common.ssh.components.SshPublicKey;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

import org.pf4j.Extension;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * The keys users hold, for the SSH server; a key past its expiry date is left out.
 */
@Extension
public class UserAuthorizedKeyDatabase implements AuthorizedKeyDatabase {

	@Autowired
	private AuthorizedKeyService keyService;

	@Override
	public Collection<SshPublicKey> getAuthorizedKeys(User user) throws IOException {
		var keys = new ArrayList<SshPublicKey>();
		var now = new Date();
		for (var key : keyService.getAuthorizedKeys(user)) {
			// after(now) is strict, so a key expiring at this very moment is dropped; a null
			// expiry keeps the key.
			if (key.getExpires() == null || key.getExpires().after(now)) {
				// Parsed again on every call; an IOException here ends the whole lookup rather
				// than skipping the key.
				keys.add(SshKeyUtils.getPublicKey(key.getPublicKey()));
			}
		}
		return keys;
	}
}
