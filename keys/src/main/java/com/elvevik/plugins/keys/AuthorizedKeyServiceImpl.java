/*
 * Every path into storage, import included, goes through saveOrUpdate, which parses the key text,
 * rewrites it in OpenSSH form and fills the derived fields before the inherited save. Lookup by
 * user searches the principal field, and deletion goes straight to the inherited deleteObject.
 */
package com.elvevik.plugins.keys;

import com.elvevik.api.db.SearchField;
import com.elvevik.api.entity.AbstractUUIDObjectServceImpl;
import com.elvevik.api.entity.ObjectException;
import com.elvevik.api.permissions.PermissionService;
import com.elvevik.api.user.User;
import com.sshtools.common.publickey.SshKeyUtils;
import com.sshtools.common.ssh.SshException;
import com.sshtools.common.ssh.components.SshPublicKey;

import java.io.IOException;
import java.util.Collection;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Users' keys. Saving a key reads its OpenSSH text (refusing text that holds no key), fills in its
 * type, size and fingerprint, and gives it to the current user where it has no holder.
 */
@Service
public class AuthorizedKeyServiceImpl extends AbstractUUIDObjectServceImpl<AuthorizedKey>
		implements AuthorizedKeyService {

	@Autowired
	private PermissionService permissionService;

	@Override
	protected Class<AuthorizedKey> getResourceClass() {
		return AuthorizedKey.class;
	}

	@Override
	public Collection<AuthorizedKey> getAuthorizedKeys(User user) {
		// Matches the stored principal text against the user's UUID; expiry is not checked here.
		return objectDatabase.searchObjects(AuthorizedKey.class, SearchField.eq("principal", user.getUuid()));
	}

	@Override
	public AuthorizedKey importAuthorizedKey(SshPublicKey key, String name, User user) throws IOException {
		var authorizedKey = new AuthorizedKey();
		authorizedKey.setName(name);
		// Stored as text and parsed again by saveOrUpdate. The principal is set here, so the
		// current user is not consulted.
		authorizedKey.setPublicKey(SshKeyUtils.getOpenSSHFormattedKey(key));
		authorizedKey.setPrincipal(user.getUuid());
		saveOrUpdate(authorizedKey);
		return authorizedKey;
	}

	@Override
	public void deleteKey(AuthorizedKey key) {
		deleteObject(key);
	}

	@Override
	public String saveOrUpdate(AuthorizedKey key) {
		try {
			// Parsed first because the fingerprint it yields is also the default name below.
			var publicKey = SshKeyUtils.getPublicKey(key.getPublicKey());
			key.setPublicKey(SshKeyUtils.getOpenSSHFormattedKey(publicKey));
			key.setType(publicKey.getAlgorithm());
			key.setBits(publicKey.getBitLength());
			key.setFingerprint(publicKey.getFingerprint());
		} catch (IOException | SshException e) {
			// A parse failure becomes an ObjectException; in AuthorizedKeysTest the objects API
			// answers it with status 400.
			throw new ObjectException("The public key cannot be read: " + e.getMessage());
		}
		if (StringUtils.isBlank(key.getName())) {
			// For example, a key posted without a name is named by its fingerprint.
			key.setName(key.getFingerprint());
		}
		if (Objects.isNull(key.getPrincipal())) {
			// Needs a current user whenever a key comes without a holder.
			key.setPrincipal(permissionService.getCurrentUser().getUuid());
		}
		return super.saveOrUpdate(key);
	}
}
