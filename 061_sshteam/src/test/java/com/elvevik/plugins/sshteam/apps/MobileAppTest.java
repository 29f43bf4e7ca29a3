package com.elvevik.plugins.sshteam.apps;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static com.elvevik.plugins.sshteam.SshTeamClient.JSON;
import static com.elvevik.plugins.sshteam.SshTeamClient.ed25519;
import static com.elvevik.plugins.sshteam.SshTeamClient.policy;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elvevik.api.app.Browser;
import com.elvevik.api.app.ProgramTest;
import com.elvevik.api.db.PersonalObjectDatabase;
import com.elvevik.api.db.SearchField;
import com.elvevik.api.entity.ObjectNotFoundException;
import com.elvevik.api.tenant.TenantService;
import com.elvevik.plugins.sshteam.SshTeamClient;
import com.fasterxml.jackson.databind.JsonNode;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;
import java.util.concurrent.CompletableFuture;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.server.LocalServerPort;

import stubs.fcm.FcmStandIn;

/**
 * The mobile app: enrolled from the QR code a signed-in user is shown, it answers the pushes the
 * program sends through FCM; its approval lets a certificate be signed under a policy that asks for
 * it, its denial stops the signing; it can be revoked.
 */
@ProgramTest
class MobileAppTest {

	static FcmStandIn fcm;

	@Autowired
	PersonalObjectDatabase<MobileApp> apps;

	@Autowired
	TenantService tenantService;

	@LocalServerPort
	int port;

	SshTeamClient client;

	@BeforeEach
	void setUp() throws Exception {
		admin = new Browser(port);
		admin.signIn("admin", ProgramTest.ADMIN_PASSWORD);
		client = new SshTeamClient(port);
	}

	Browser admin;

	@BeforeAll
	static void startFcm() throws Exception {
		fcm = FcmStandIn.start(0);
		System.setProperty("elvevik.fcm.url", "http://127.0.0.1:" + fcm.getPort());
	}

	@AfterAll
	static void stopFcm() {
		fcm.stop();
		System.setProperty("elvevik.fcm.url", "http://127.0.0.1:9");
	}

	/** The app: its Ed25519 key, hex of the raw public key. */
	record App(KeyPair key, String publicKey) {

		static App create() throws Exception {
			var key = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
			var encoded = key.getPublic().getEncoded();
			return new App(key, HexFormat.of().formatHex(Arrays.copyOfRange(encoded, encoded.length - 32, encoded.length)));
		}

		String sign(String text) throws Exception {
			var signature = Signature.getInstance("Ed25519");
			signature.initSign(key.getPrivate());
			signature.update(text.getBytes(StandardCharsets.UTF_8));
			return HexFormat.of().formatHex(signature.sign());
		}
	}

	/**
	 * Takes the next push for the app and approves or denies it as the app would.
	 */
	JsonNode answer(App app, boolean approve) throws Exception {
		var push = fcm.nextPush(20);
		assertNotNull(push, "no push was sent");
		var data = push.path("data");
		assertEquals(app.publicKey(), data.path("targetPublicKey").asText());
		var requestId = data.path("requestId").asText();
		var answer = approve
				? JSON.createObjectNode().put("requestId", requestId).put("nonce", data.path("nonce").asText())
						.put("signature", app.sign(data.path("nonce").asText() + requestId)).put("publicKey", app.publicKey())
				: JSON.createObjectNode().put("requestId", requestId).put("publicKey", app.publicKey());
		// the program learns the request's nonce once FCM has taken the push; a tap comes later than that
		var status = 0;
		for (int i = 0; i < 50 && status != 200; i++) {
			Thread.sleep(100);
			status = client.postJson(approve ? "/ssh/mobile/authorize" : "/ssh/mobile/deny", JSON.writeValueAsString(answer))
					.statusCode();
		}
		assertEquals(200, status);
		return push;
	}

	@Test
	void enrolledActiveAppApprovesOrDeniesTheSigning() throws Exception {
		// the QR code shown to the signed-in user holds the program's address and an enrolment token
		var browser = HttpClient.newBuilder().cookieHandler(new java.net.CookieManager()).build();
		browser.send(HttpRequest.newBuilder(URI.create(client.url("/app/ui/login"))).header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString(SshTeamClient.form("username", "admin", "password", ProgramTest.ADMIN_PASSWORD))).build(),
				HttpResponse.BodyHandlers.discarding());
		var png = browser.send(HttpRequest.newBuilder(URI.create(client.url("/ssh/mobile/qr"))).build(), HttpResponse.BodyHandlers.ofByteArray());
		assertEquals(200, png.statusCode());
		assertEquals(401, HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(client.url("/ssh/mobile/qr"))).build(),
						HttpResponse.BodyHandlers.discarding()).statusCode());
		var image = ImageIO.read(new ByteArrayInputStream(png.body()));
		var text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new BufferedImageLuminanceSource(image)))).getText();
		var enrolment = JSON.readTree(Base64.getDecoder().decode(text));
		assertEquals(client.url(""), enrolment.path("t").asText().replaceAll("/$", ""));

		// the app registers and approves the challenge pushed to it: it becomes the user's active app
		var first = App.create();
		var registration = register(enrolment.path("k").asText(), first, "device-1");
		assertEquals("device-1", answer(first, true).path("token").asText());
		assertEquals(200, registration.get());
		assertTrue(stored(first).getActive());

		// a second app stays inactive until the user activates it
		var app = App.create();
		registration = register(enrolment.path("k").asText(), app, "device-2");
		answer(app, true);
		assertEquals(200, registration.get());
		assertNotEquals(Boolean.TRUE, stored(app).getActive());
		browser.send(HttpRequest.newBuilder(URI.create(client.url("/ssh/mobile/activate/" + stored(app).getUuid()))).build(),
				HttpResponse.BodyHandlers.discarding());
		assertTrue(stored(app).getActive());
		assertFalse(stored(first).getActive());

		// a policy asking for push approval: the app's approval lets the signing through, its denial stops it
		var hostKey = ed25519();
		client.joined("db-1", hostKey.getPublic(), "db");
		assertEquals(200, admin.postJson("/app/api/objects/sshAccessPolicies",
				policy("Database", "dba", "db", null, null, null, true)).statusCode());
		var user = ed25519();
		var approved = CompletableFuture.supplyAsync(() -> signQuietly(user, "dba", hostKey));
		answer(app, true);
		assertEquals(200, approved.get().statusCode());
		var denied = CompletableFuture.supplyAsync(() -> signQuietly(user, "dba", hostKey));
		answer(app, false);
		assertEquals(403, denied.get().statusCode());

		// revoked with its own signature, the app is gone
		assertEquals(401, client.postJson("/ssh/mobile/revoke", JSON.writeValueAsString(JSON.createObjectNode()
				.put("signature", App.create().sign("revoke-" + app.publicKey())).put("publicKey", app.publicKey()))).statusCode());
		assertEquals(200, client.postJson("/ssh/mobile/revoke", JSON.writeValueAsString(JSON.createObjectNode()
				.put("signature", app.sign("revoke-" + app.publicKey())).put("publicKey", app.publicKey()))).statusCode());
		assertThrows(ObjectNotFoundException.class, () -> stored(app));
	}

	MobileApp stored(App app) {
		return tenantService.asSystem(() -> apps.getObject(MobileApp.class, SearchField.eq("publicKey", app.publicKey())));
	}

	/**
	 * The app's registration, which returns once the app has answered the challenge pushed to it.
	 */
	CompletableFuture<Integer> register(String enrolmentToken, App app, String pushToken) {
		return CompletableFuture.supplyAsync(() -> {
			try {
				return client.postJson("/ssh/mobile/register", JSON.writeValueAsString(JSON.createObjectNode()
						.put("enrollmentToken", enrolmentToken).put("publicKey", app.publicKey())
						.put("pushToken", pushToken).put("deviceName", "Phone").put("platform", "android"))).statusCode();
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
	}

	HttpResponse<String> signQuietly(KeyPair user, String principal, KeyPair hostKey) {
		try {
			return client.sign(user, principal, hostKey.getPublic());
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
