/*
 * Runs the WebAuthn registration and sign-in ceremonies through the Yubico library and stores each
 * passkey as a PasskeyDevice of its user. Each start method builds options and keeps their full
 * JSON in the HTTP session under a key made of a prefix plus the user's UUID, then returns the
 * browser form of the options. The matching finish method rebuilds the options from the session,
 * checks the browser's answer, and saves or updates the device. A new RelyingParty is built from
 * the current request on every call, so a ceremony must be finished on the same scheme, host and
 * port as it was started. Its Credentials repository answers the library's lookups from every
 * stored device.
 */
package com.elvevik.plugins.passkey;

import com.elvevik.api.db.PersonalObjectDatabase;
import com.elvevik.api.db.SearchField;
import com.elvevik.api.servlet.Request;
import com.elvevik.api.user.User;
import com.yubico.webauthn.AssertionRequest;
import com.yubico.webauthn.CredentialRepository;
import com.yubico.webauthn.FinishAssertionOptions;
import com.yubico.webauthn.FinishRegistrationOptions;
import com.yubico.webauthn.RegisteredCredential;
import com.yubico.webauthn.RelyingParty;
import com.yubico.webauthn.StartAssertionOptions;
import com.yubico.webauthn.StartRegistrationOptions;
import com.yubico.webauthn.data.ByteArray;
import com.yubico.webauthn.data.PublicKeyCredential;
import com.yubico.webauthn.data.PublicKeyCredentialCreationOptions;
import com.yubico.webauthn.data.PublicKeyCredentialDescriptor;
import com.yubico.webauthn.data.RelyingPartyIdentity;
import com.yubico.webauthn.data.UserIdentity;
import com.yubico.webauthn.data.exception.Base64UrlException;
import com.yubico.webauthn.exception.AssertionFailedException;
import com.yubico.webauthn.exception.RegistrationFailedException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * WebAuthn ceremonies for passkeys, kept per user as PasskeyDevice objects. The relying party is the
 * host the visitor reached (its name the id, its scheme, host and port the origin); the options of
 * a ceremony begun are kept in the visitor's session until it is finished.
 */
@Service
public class PasskeyService {

	/**
	 * Session keys end with the user's UUID, so a session holds one pending ceremony of each kind
	 * per user, and starting again overwrites it.
	 */
	private static final String PENDING_REGISTRATION = "passkey.registration.";
	private static final String PENDING_ASSERTION = "passkey.assertion.";

	@Autowired
	private PersonalObjectDatabase<PasskeyDevice> devices;

	public boolean hasPasskey(User user) {
		return devices.getPersonalObjectCount(PasskeyDevice.class, user) > 0;
	}

	/**
	 * The options for the browser's navigator.credentials.create, as JSON.
	 */
	public String startRegistration(User user) throws IOException {
		// The user handle comes from the UUID, while both the name and the display name are the
		// username.
		var options = relyingParty().startRegistration(StartRegistrationOptions.builder()
				.user(UserIdentity.builder().name(user.getUsername()).displayName(user.getUsername()).id(userHandle(user)).build())
				.build());
		// The full options are stored with toJson so that finishing can rebuild them; the browser
		// receives only the create form.
		Request.get().getSession().setAttribute(PENDING_REGISTRATION + user.getUuid(), options.toJson());
		return options.toCredentialsCreateJson();
	}

	/**
	 * Checks the browser's answer to the registration begun, and keeps the new passkey under the
	 * name given.
	 */
	public void finishRegistration(User user, String deviceName, String json) throws RegistrationFailedException, IOException {
		// With no registration pending this throws, whereas a missing assertion simply returns
		// false.
		var pending = (String) Request.get().getSession().getAttribute(PENDING_REGISTRATION + user.getUuid());
		if (pending == null) {
			throw new IOException("No passkey registration was begun");
		}
		var result = relyingParty().finishRegistration(FinishRegistrationOptions.builder()
				.request(PublicKeyCredentialCreationOptions.fromJson(pending))
				.response(PublicKeyCredential.parseRegistrationResponseJson(json)).build());
		// The pending options are removed only after verification succeeds, so a rejected answer
		// can be retried against the same options.
		Request.get().getSession().removeAttribute(PENDING_REGISTRATION + user.getUuid());
		var device = new PasskeyDevice();
		device.setName(deviceName);
		device.setCredentialId(result.getKeyId().getId().getBase64Url());
		device.setPublicKeyCose(result.getPublicKeyCose().getBase64Url());
		device.setUserHandle(userHandle(user).getBase64Url());
		device.setSignatureCount(result.getSignatureCount());
		// The device is saved as a personal object owned by the user who registered it.
		devices.saveOrUpdate(device, user);
	}

	/**
	 * The options for the browser's navigator.credentials.get, as JSON.
	 */
	public String startAssertion(User user) throws IOException {
		// Giving the username makes the library ask Credentials for that user's credential ids.
		var request = relyingParty().startAssertion(StartAssertionOptions.builder().username(user.getUsername()).build());
		Request.get().getSession().setAttribute(PENDING_ASSERTION + user.getUuid(), request.toJson());
		return request.toCredentialsGetJson();
	}

	/**
	 * True where the browser's answer is signed by one of the user's passkeys.
	 */
	public boolean finishAssertion(User user, String json) throws IOException, AssertionFailedException {
		var pending = (String) Request.get().getSession().getAttribute(PENDING_ASSERTION + user.getUuid());
		if (pending == null) {
			return false;
		}
		// The pending options are removed before the answer is checked, so each started assertion
		// can be tried once; a failed try needs a new start.
		Request.get().getSession().removeAttribute(PENDING_ASSERTION + user.getUuid());
		var result = relyingParty().finishAssertion(FinishAssertionOptions.builder().request(AssertionRequest.fromJson(pending))
				.response(PublicKeyCredential.parseAssertionResponseJson(json)).build());
		// A valid signature by another user's passkey still fails, because the username in the
		// result must match the user.
		if (!result.isSuccess() || !user.getUsername().equals(result.getUsername())) {
			return false;
		}
		var device = devices.getPersonalObject(PasskeyDevice.class, user,
				SearchField.eq("credentialId", result.getCredential().getCredentialId().getBase64Url()));
		// Stores the new signature count on the device whose credential id the result names.
		device.setSignatureCount(result.getSignatureCount());
		devices.saveOrUpdate(device);
		return true;
	}

	/**
	 * Registration and the stored userHandle field both rely on this same derivation from the
	 * UUID.
	 */
	private static ByteArray userHandle(User user) {
		return new ByteArray(user.getUuid().getBytes(StandardCharsets.UTF_8));
	}

	private RelyingParty relyingParty() {
		var request = Request.get();
		var port = request.getServerPort();
		var origin = request.getScheme() + "://" + request.getServerName()
				+ (port == 80 || port == 443 ? "" : ":" + port);
		// The relying party id and name are both the host name, and the origin set holds only the
		// one origin built above.
		return RelyingParty.builder()
				.identity(RelyingPartyIdentity.builder().id(request.getServerName()).name(request.getServerName()).build())
				.credentialRepository(new Credentials()).origins(Set.of(origin)).build();
	}

	/**
	 * The stored passkeys of every user, as the relying party looks them up.
	 */
	private class Credentials implements CredentialRepository {

		@Override
		public Set<PublicKeyCredentialDescriptor> getCredentialIdsForUsername(String username) {
			return byUsername(username).stream()
					.map(d -> PublicKeyCredentialDescriptor.builder().id(bytes(d.getCredentialId())).build())
					.collect(Collectors.toSet());
		}

		@Override
		public Optional<ByteArray> getUserHandleForUsername(String username) {
			// Any device of the user will do, because all of a user's devices carry the same
			// handle.
			return byUsername(username).stream().findFirst().map(d -> bytes(d.getUserHandle()));
		}

		@Override
		public Optional<String> getUsernameForUserHandle(ByteArray userHandle) {
			// The comparison is made on the Base64url text, the form in which the handle is
			// stored.
			return all().stream().filter(d -> d.getUserHandle().equals(userHandle.getBase64Url())).findFirst()
					.map(d -> d.getOwner().getUsername());
		}

		@Override
		public Optional<RegisteredCredential> lookup(ByteArray credentialId, ByteArray userHandle) {
			// Narrows the matches for the credential id to the one with the given user handle.
			return lookupAll(credentialId).stream().filter(c -> c.getUserHandle().equals(userHandle)).findFirst();
		}

		@Override
		public Set<RegisteredCredential> lookupAll(ByteArray credentialId) {
			// Each call reads all stored devices and rebuilds the RegisteredCredential from the
			// stored Base64url fields.
			return all().stream().filter(d -> d.getCredentialId().equals(credentialId.getBase64Url()))
					.map(d -> RegisteredCredential.builder().credentialId(bytes(d.getCredentialId()))
							.userHandle(bytes(d.getUserHandle())).publicKeyCose(bytes(d.getPublicKeyCose()))
							.signatureCount(d.getSignatureCount()).build())
					.collect(Collectors.toSet());
		}

		private Set<PasskeyDevice> byUsername(String username) {
			// Devices without an owner are skipped.
			return all().stream().filter(d -> d.getOwner() != null && username.equals(d.getOwner().getUsername()))
					.collect(Collectors.toSet());
		}

		private java.util.Collection<PasskeyDevice> all() {
			var all = new java.util.ArrayList<PasskeyDevice>();
			// Copies the database's iterable into a list so that callers can stream over it.
			devices.allObjects(PasskeyDevice.class).forEach(all::add);
			return all;
		}

		private ByteArray bytes(String base64Url) {
			try {
				// A decoding failure is rethrown as IllegalStateException, because the repository
				// methods cannot throw checked exceptions.
				return ByteArray.fromBase64Url(base64Url);
			} catch (Base64UrlException e) {
				throw new IllegalStateException(e);
			}
		}
	}
}
