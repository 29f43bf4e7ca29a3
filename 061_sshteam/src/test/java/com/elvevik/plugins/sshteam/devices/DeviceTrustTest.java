/*
 * Walks a new user through the OAuth2 authorization-code flow of client ssh-cli, with a device's
 * key, fingerprint and name added to the authorize request. The first pass goes to login, then to
 * the device-authorization page, where a wrong fingerprint is refused and the right one stores a
 * Device and returns the browser to the authorize URL, which then redirects to the callback with a
 * code. The stored Device is read directly from the personal database as system to check its tk_
 * token and one-day expiry, and the code is exchanged once. A second sign-in from a new browser
 * must skip the page and renew the same Device.
 */
package com.elvevik.plugins.sshteam.devices;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elvevik.api.app.App;
import com.elvevik.api.app.Browser;
import com.elvevik.api.db.PersonalObjectDatabase;
import com.elvevik.api.db.SearchField;
import com.elvevik.api.entity.ObjectNotFoundException;
import com.elvevik.api.app.ProgramTest;
import com.elvevik.api.tenant.TenantService;
import com.elvevik.api.user.User;
import com.elvevik.api.user.UserDatabase;
import com.elvevik.plugins.sshteam.SshTeamClient;

import java.net.URI;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Comparator;
import java.util.List;

import org.apache.sshd.common.config.keys.KeyUtils;
import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * Device trust after sign-in: an SSH client device signs its user in through the platform's OAuth2
 * authorization; the user trusts the device once, later sign-ins of that device renew its token
 * silently.
 */
@ProgramTest
class DeviceTrustTest {

	/**
	 * Sent as redirect_uri in both the authorize and the token request, which must match; nothing
	 * is ever fetched from port 9, only the Location header is read.
	 */
	static final String CALLBACK = "http://127.0.0.1:9/callback";

	@LocalServerPort
	int port;

	@Autowired
	PersonalObjectDatabase<Device> devices;

	@Autowired
	TenantService tenantService;

	/**
	 * Strips scheme, host and port so the redirect compares with relative paths; with no Location
	 * header the result is an empty string.
	 */
	static String location(HttpResponse<String> res) {
		return res.headers().firstValue("Location").orElse("").replaceAll("^http://127.0.0.1:\\d+", "");
	}

	/**
	 * Run as system because the test thread has no signed-in user; throws ObjectNotFoundException
	 * when the user has no device of that fingerprint.
	 */
	Device stored(User user, String fingerprint) {
		return tenantService.asSystem(() -> devices.getPersonalObject(Device.class, user, SearchField.eq("fingerprint", fingerprint)));
	}

	@Test
	void deviceTrustedOnceThenRenewedSilently() throws Exception {
		// Creates the user in the user database of lowest weight.
		var user = App.beans(UserDatabase.class).stream().min(Comparator.comparing(UserDatabase::weight)).orElseThrow()
				.createUser("devin", "Devin", "", "devin-pw".toCharArray(), false);
		var key = SshTeamClient.ed25519().getPublic();
		var fingerprint = KeyUtils.getFingerPrint(key);
		var authorize = "/oauth2/authorize?" + SshTeamClient.form("response_type", "code", "client_id", "ssh-cli",
				"redirect_uri", CALLBACK, "scope", "sshteam-sign", "state", "s1", "deviceFingerprint", fingerprint,
				"deviceName", "laptop", "deviceKey", PublicKeyEntry.toString(key));

		// the first sign-in asks the user to trust the device; a posted fingerprint of another key is refused
		var browser = new Browser(port);
		// Unauthenticated, authorize redirects to login; the sign-in then leads to the device page
		// because this device is not yet trusted.
		assertEquals("/app/ui/login", location(browser.get(authorize)));
		assertEquals("/app/ui/device-authorization", location(browser.signIn("devin", "devin-pw")));
		assertTrue(browser.get("/app/ui/device-authorization").body().contains(fingerprint));
		var refused = browser.post("/app/ui/device-authorization", "authorizedFingerprint", "SHA256:other", "name", "laptop");
		assertEquals(403, refused.statusCode());
		assertTrue(refused.body().contains("Fingerprint mismatch!"), refused.body());
		// The refused post stored nothing.
		assertThrows(ObjectNotFoundException.class, () -> stored(user, fingerprint));
		// The matching fingerprint stores the device and returns the browser to the very authorize
		// URL, which now yields a code.
		assertEquals(authorize, location(browser.post("/app/ui/device-authorization", "authorizedFingerprint", fingerprint, "name", "laptop")));
		var code = code(browser.get(authorize));
		var device = stored(user, fingerprint);
		// tk_ followed by 64 letters or digits.
		assertTrue(device.getLastToken().matches("tk_[A-Za-z0-9]{64}"));
		// The remaining minutes are truncated, so adding one tolerates the seconds since the
		// store: 23h59m58s left gives 1439 + 1 = 1440.
		assertEquals(Duration.ofDays(1).toMinutes(), Duration.ofMillis(device.getTokenExpiry().getTime() - System.currentTimeMillis()).toMinutes() + 1);
		var token = device.getLastToken();
		var expiry = device.getTokenExpiry();

		// the code is exchanged once for a token of the scope asked
		var client = new SshTeamClient(port);
		var exchanged = exchange(client, code);
		assertEquals(200, exchanged.statusCode(), exchanged.body());
		assertEquals("sshteam-sign", SshTeamClient.JSON.readTree(exchanged.body()).path("scope").asText());
		// A code can be exchanged only once; the second attempt gets 400.
		assertEquals(400, exchange(client, code).statusCode());

		// signing in again from the same device passes the page silently and renews its token
		browser = new Browser(port);
		browser.get(authorize);
		browser.signIn("devin", "devin-pw");
		// On the second sign-in the device page redirects straight back to authorize.
		assertEquals(authorize, location(browser.get("/app/ui/device-authorization")));
		code = code(browser.get(authorize));
		var renewed = stored(user, fingerprint);
		// Same device record, but a new token and a later expiry.
		assertEquals(device.getUuid(), renewed.getUuid());
		assertNotEquals(token, renewed.getLastToken());
		assertTrue(renewed.getTokenExpiry().after(expiry));
		assertEquals(200, exchange(client, code).statusCode());
	}

	/**
	 * Checks that the redirect goes to the callback with state s1 echoed, and returns its code
	 * parameter.
	 */
	static String code(HttpResponse<String> res) {
		var redirect = res.headers().firstValue("Location").orElse("");
		assertTrue(redirect.startsWith(CALLBACK + "?"), redirect);
		var query = UriComponentsBuilder.fromUri(URI.create(redirect)).build().getQueryParams();
		assertEquals("s1", query.getFirst("state"));
		return query.getFirst("code");
	}

	/**
	 * No client secret or DPoP header is sent; code, client_id and redirect_uri repeat those of
	 * the authorize request.
	 */
	static HttpResponse<String> exchange(SshTeamClient client, String code) throws Exception {
		return client.post("/oauth2/token", List.of(), "grant_type", "authorization_code", "code", code, "client_id", "ssh-cli",
				"redirect_uri", CALLBACK);
	}
}
