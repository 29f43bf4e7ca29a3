/*
 * Stores computer records and keeps each one's numeric id, UUID and version hash consistent on
 * save. In beforeSave it refuses WindowsUser assignments, fills a missing UUID, allocates the next
 * id above the stored maximum inside a transaction, then hashes the record. afterSave writes that
 * hash to file storage under the tenant's registration public key. initializeTenant creates that
 * Ed25519 registration key pair once per tenant, and the verification controller reads the same
 * configuration.
 */
package com.elvevik.plugins.winlogin.computers;

import com.elvevik.api.db.SearchField;
import com.elvevik.api.db.SingletonObjectDatabase;
import com.elvevik.api.db.TransactionService;
import com.elvevik.api.entity.AbstractUUIDObjectServceImpl;
import com.elvevik.api.entity.ObjectException;
import com.elvevik.api.entity.ObjectNotFoundException;
import com.elvevik.api.files.FileAttachmentService;
import com.elvevik.api.repository.UUIDDocument;
import com.elvevik.api.template.ObjectTemplate;
import com.elvevik.api.tenant.Tenant;
import com.elvevik.api.tenant.TenantAware;
import com.elvevik.api.user.User;
import com.elvevik.plugins.windows.users.WindowsUser;
import com.elvevik.utils.Utils;
import com.sshtools.common.publickey.SshKeyPairGenerator;
import com.sshtools.common.ssh.SshException;
import com.sshtools.common.ssh.components.SshKeyPair;
import com.sshtools.common.ssh.components.jce.SshEd25519PrivateKey;
import com.sshtools.common.ssh.components.jce.SshEd25519PublicKey;

import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.Objects;
import java.util.TreeSet;
import java.util.UUID;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ComputerServiceImpl extends AbstractUUIDObjectServceImpl<Computer> implements ComputerService, TenantAware {

	@Autowired
	private TransactionService transactionService;

	/**
	 * Tenant configuration holding the registration key pair as hex; its public key also forms the
	 * storage folder used in afterSave.
	 */
	@Autowired
	private SingletonObjectDatabase<ComputerConfiguration> computerConfig;

	@Autowired
	private FileAttachmentService storageService;

	@Override
	protected Class<Computer> getResourceClass() {
		return Computer.class;
	}

	@Override
	public Computer getComputerById(long id) {
		return objectDatabase.get(Computer.class, SearchField.eq("computerId", id));
	}

	@Override
	public UUIDDocument createNew(ObjectTemplate template) {
		return new Computer();
	}

	/**
	 * Synchronized so that a new computer's id is chosen and saved before another save reads the
	 * largest stored id.
	 */
	@Override
	public synchronized String saveOrUpdate(Computer computer) {
		return super.saveOrUpdate(computer);
	}

	@Override
	protected void beforeSave(Computer computer) {
		
		// WindowsUser instances cannot be assigned to a computer; the first one found aborts the
		// save with that user's name in the error.
		if(Objects.nonNull(computer.getUsers())) {
			for(User user : computer.getUsers()) {
				if(user instanceof WindowsUser) {
					throw new ObjectException("computers", "invalid.assignment", user.getName());
				}
			}
		}
		
		if(StringUtils.isBlank(computer.getUuid())) {
			computer.setUuid(UUID.randomUUID().toString());
		}
		
		// A null or zero computerId means unassigned; an existing id is kept as is.
		if(Objects.isNull(computer.getComputerId()) || computer.getComputerId().longValue() == 0) {
			transactionService.executeTransaction(() -> {
				var nextComputerId = 100000L;

				try {
					// Reads the highest stored computerId; an empty store gives either a null
					// result or the caught ObjectNotFoundException, and both keep the start value
					// of 100000.
					var o = objectDatabase.max(Computer.class, "computerId");
					if (Objects.nonNull(o)) {
						nextComputerId = Math.max(o.getComputerId(), 100000L);
					}
				} catch (ObjectNotFoundException e) {
					/* First record will be null! */
				}

				// Ids start above 100000: an empty store or a maximum of 500 gives 100001, and a
				// maximum of 100050 gives 100051.
				nextComputerId++;

				computer.setComputerId(nextComputerId);	
			});
		}
		
		// Computed last because the hash covers the id assigned above.
		computer.setVersionHash(generateVersionHash(computer));
	}

	@Override
	protected void afterSave(Computer computer) {
		
		/* Write the current version hash of this computer */
		try {

			// The path has the form computers/<registration public key hex>/<computerId>/version,
			// for example computers/<key>/100001/version.
			var path = String.format("computers/%s/%d/version", computerConfig.getObject(
					ComputerConfiguration.class).getComputerRegistrationPublicKey(), computer.getComputerId());
			
			try(var out = storageService.getOutputStream(path, "text/plain")) {
				out.write(Utils.getUTF8Bytes(computer.getVersionHash()));
			}
		}
		catch(IOException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	private String generateVersionHash(Computer computer) {
		// A sorted set makes the hash independent of the order of users and ignores duplicate
		// UUIDs.
		var uuids = new TreeSet<String>();
		if(Objects.nonNull(computer.getUsers())) {
			for(User user : computer.getUsers()) {
				uuids.add(user.getUuid());
			}
		}
		// SHA-256 over UUID, name, decimal id and the sorted user UUIDs, fed in that fixed order,
		// so a change to any of these fields or to the user set changes the hash.
		MessageDigest m = DigestUtils.getSha256Digest();
		m.update(Utils.getUTF8Bytes(computer.getUuid()));
		m.update(Utils.getUTF8Bytes(computer.getName()));
		m.update(Utils.getUTF8Bytes(computer.getComputerId().toString()));
		for(String uuid : uuids) {
			m.update(Utils.getUTF8Bytes(uuid));
		}
		return Hex.encodeHexString(m.digest());
	}
	
	@Override
	public Computer getComputerByName(String name) {
		return objectDatabase.get(Computer.class, SearchField.eq("name", name));
	}

	@Override
	public void initializeTenant(Tenant tenant, boolean newSchema) {
		var cfg = computerConfig.getObject(ComputerConfiguration.class);
		var val = cfg.getComputerRegistrationPrivateKey();
		// Keys are generated only when no private key is stored, so an existing pair survives a
		// later initialisation.
		if(StringUtils.isBlank(val)) {
			try {
				var pair = SshKeyPairGenerator.generateKeyPair("ed25519");
				// The private key is kept as the hex of its 32-byte Ed25519 seed and the public
				// key as the hex of its encoded point; the verification controller rebuilds both
				// from these strings.
				var encodedPrivateKey = ((SshEd25519PrivateKey)pair.getPrivateKey()).getSeed();
				var privateKey = Hex.encodeHexString(encodedPrivateKey);
				var encodedKey = ((SshEd25519PublicKey)pair.getPublicKey()).getA();
				var publicKey = Hex.encodeHexString(encodedKey);
				cfg.setComputerRegistrationPrivateKey(privateKey);
				cfg.setComputerRegistrationPublicKey(publicKey);
				computerConfig.saveObject(cfg);
			}
			catch(SshException | IOException e) {
				throw new IllegalStateException(e.getMessage(), e);
			}
		}
	}

}
