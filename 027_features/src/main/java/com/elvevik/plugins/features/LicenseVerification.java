package com.elvevik.plugins.features;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * A licence key and its check against the vendor's public key.
 * <p>
 * A key is text of "name: value" lines (vendor, licensee, comments, type, created, expires,
 * updatesUntil; dates in milliseconds, expires may be "never") ended by a line "signature: ..."
 * holding the Base64 SHA256withRSA signature, made with the vendor's private key, of the lines
 * before it (trimmed, blank lines left out, joined by "\n"). The public key is an RSA key in X.509
 * form, PEM or plain Base64. Until a key verifies nothing it says is taken: its type is 0 and it has
 * no licensee, comments or dates.
 * <p>
 * verifyLicense gives the status (low five bits) with the type (256 evaluation, 512 free, 1024
 * foundation, 2048 professional, 4096 enterprise, 8192 unlimited, 16384 professional plus).
 */
public class LicenseVerification {

	/** Signed by the vendor, but expired. */
	public static final int EXPIRED = 1;
	/** Not signed by the vendor's key, not for this vendor, or unreadable. */
	public static final int INVALID = 2;
	/** Signed by the vendor and in force. */
	public static final int OK = 4;
	/** In force, but its updates (support) have ended. */
	public static final int UPDATES_EXPIRED = 16;

	private String license = "";
	private int status = INVALID;
	private int type;
	private String licensee;
	private String comments;
	private long created = -1;
	private long expiryDate = -1;
	private long updatesUntil = -1;

	public void setLicense(String license) {
		this.license = StringUtils.defaultString(license);
	}

	public void addLicense(InputStream in) {
		try (in) {
			setLicense(IOUtils.toString(in, StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * Checks the key against the vendor's public key at the time now.
	 *
	 * @return the status ORed with the type
	 */
	public int verifyLicense(String publicKey, String vendor, long now) {
		clear();
		var signed = new ArrayList<String>();
		var values = new HashMap<String, String>();
		String signature = null;
		for (var line : license.split("\\R")) {
			line = line.trim();
			var colon = line.indexOf(':');
			if (line.isEmpty() || colon < 0) {
				continue;
			}
			var name = line.substring(0, colon).trim();
			if (name.equals("signature")) {
				signature = line.substring(colon + 1).trim();
				break;
			}
			signed.add(line);
			values.put(name, line.substring(colon + 1).trim());
		}
		if (signature == null || !values.getOrDefault("vendor", "").equals(vendor)) {
			return status;
		}
		try {
			var key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getMimeDecoder()
					.decode(publicKey.replaceAll("-----(BEGIN|END) PUBLIC KEY-----", "").trim())));
			var verifier = Signature.getInstance("SHA256withRSA");
			verifier.initVerify(key);
			verifier.update(String.join("\n", signed).getBytes(StandardCharsets.UTF_8));
			if (!verifier.verify(Base64.getDecoder().decode(signature))) {
				return status;
			}
			read(values);
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			clear();
			return status;
		}
		status = expiryDate <= now ? EXPIRED : updatesUntil < now ? UPDATES_EXPIRED : OK;
		return status | type;
	}

	private void clear() {
		status = INVALID;
		type = 0;
		licensee = comments = null;
		created = expiryDate = updatesUntil = -1;
	}

	private void read(Map<String, String> values) {
		type = Integer.parseInt(values.getOrDefault("type", "0"));
		licensee = values.get("licensee");
		comments = values.get("comments");
		created = Long.parseLong(values.getOrDefault("created", "-1"));
		var expires = values.getOrDefault("expires", "-1");
		expiryDate = expires.equals("never") ? Long.MAX_VALUE : Long.parseLong(expires);
		updatesUntil = Long.parseLong(values.getOrDefault("updatesUntil", "-1"));
	}

	public boolean isValidStatus() {
		return status == OK || status == UPDATES_EXPIRED;
	}

	public int getStatus() {
		return status;
	}

	public int getType() {
		return type;
	}

	public String getLicensee() {
		return licensee;
	}

	public String getComments() {
		return comments;
	}

	public long getCreated() {
		return created;
	}

	public long getExpiryDate() {
		return expiryDate;
	}

	public long getUpdatesUntil() {
		return updatesUntil;
	}

	/**
	 * The SHA-256 of the key text, verified or not.
	 */
	public String getHash() {
		return DigestUtils.sha256Hex(license);
	}
}
