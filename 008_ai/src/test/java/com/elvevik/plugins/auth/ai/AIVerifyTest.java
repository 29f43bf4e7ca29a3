/*
 * Tests the AI Verify plug-in end to end against a local Gemini Live server: users are created
 * with known passwords, sign in through Browser, and talk to the agent over its websocket by
 * sending one camera frame and one second of speech. The helpers draw a face and synthesise a
 * voice, so a user enrolled with one face and voice can later present matching or different ones.
 * Enrolment at sign-in, unlocking by a matching face and voice under an AI Verify sign-in policy,
 * refusal of a mismatched user, and the unlock function called with no passing scores are each
 * checked. The Vertex system properties are set before the class and reset after it.
 */
package com.elvevik.plugins.auth.ai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elvevik.api.app.App;
import com.elvevik.api.app.Browser;
import com.elvevik.api.app.ProgramTest;
import com.elvevik.api.app.WebSocketClient;
import com.elvevik.api.auth.AuthenticationModule;
import com.elvevik.api.auth.AuthenticationPolicyService;
import com.elvevik.api.auth.UserLoginAuthenticationPolicy;
import com.elvevik.api.db.TenantAwareObjectDatabase;
import com.elvevik.api.user.User;
import com.elvevik.api.user.UserDatabase;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.geom.Ellipse2D;
import java.io.ByteArrayOutputStream;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.mockito.Mockito;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.web.socket.WebSocketSession;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.genai.types.FunctionCall;

import stubs.gemini.GeminiLiveStandIn;

/**
 * Runs in a program of its own in which the AI Verify plug-in is enabled (elvevik.plugins.disabled
 * names none), as there every user without prints is sent to the enrolment at sign-in.
 */
@ProgramTest
class AIVerifyTest {

	/**
	 * Started once for the class and shared by every test.
	 */
	static GeminiLiveStandIn live;

	@LocalServerPort
	int port;

	@Autowired
	FaceDetectionService faces;

	@Autowired
	VoiceSignatureService voices;

	@BeforeAll
	static void startLive() throws Exception {
		// Started on port 0; the base URL, its CA certificate path and an API key built from the
		// chosen port are then given to the program as Vertex properties.
		live = GeminiLiveStandIn.start(0);
		System.setProperty("elvevik.ai.vertex.baseUrl", live.getUrl());
		System.setProperty("elvevik.ai.vertex.caCert", live.getCaCert().toString());
		System.setProperty("elvevik.ai.vertex.apiKey", "key-" + live.getPort());
	}

	@AfterAll
	static void stopLive() throws Exception {
		// The base URL is set to a local port-9 address rather than cleared, while the certificate
		// and key properties are cleared.
		System.setProperty("elvevik.ai.vertex.baseUrl", "http://127.0.0.1:9");
		System.clearProperty("elvevik.ai.vertex.caCert");
		System.clearProperty("elvevik.ai.vertex.apiKey");
		live.shutdown();
	}

	@Test
	void newUserEnrolsFaceAndVoiceWithTheAgentAtSignIn() throws Exception {
		var user = createUser("vera");
		var browser = new Browser(port);
		// A user without prints is sent to enrolment as soon as they sign in, and the page names
		// the socket with the user's uuid.
		assertEquals("/app/ui/ai-training", location(browser.signIn("vera", "vera-pw")));
		var socket = "/socket/ai-training?uuid=" + user.getUuid();
		var page = browser.get("/app/ui/ai-training").body();
		assertTrue(page.contains("data-socket=\"" + socket + "\"") && page.contains("AI Verify enrolment"), page);

		// TRANSCRIPT messages are dropped by talk; the remaining steps show one capture, three
		// captured frames, then ready, busy and done.
		assertEquals(List.of("CAPTURING", "CAPTURED", "CAPTURED", "CAPTURED", "READY", "BUSY", "DONE"),
				talk(browser, socket, face(150), voice(110)));
		assertTrue(faces.hasEnrolled(user) && voices.hasEnrolled(user));
		// Once enrolled, the training page sends the user on to the app root.
		assertEquals("/app/ui/", location(browser.get("/app/ui/ai-training")));
		assertTrue(browser.get("/app/ui/about").body().contains("<span id=\"username\">vera</span>"));
	}

	@Test
	void agentUnlocksTheUserWhoseFaceAndVoiceMatchAndLocksOutOthers() throws Exception {
		// Both users are enrolled with the same face and voice, but the second later presents
		// different ones.
		var walt = enrolled("walt", face(150), voice(110));
		var xena = enrolled("xena", face(150), voice(110));
		var policy = new UserLoginAuthenticationPolicy();
		policy.setName("AI Verify");
		// A sign-in policy requiring only the AI authentication provider, so both users are sent
		// to the interview after the password; it is deleted in the finally block.
		policy.setRequiredAuthenticators(List.of(new AuthenticationModule(App.bean(AIAuthenticationProvider.class))));
		App.bean(AuthenticationPolicyService.class).saveOrUpdate(policy);
		try {
			var browser = new Browser(port);
			assertEquals("/app/ui/ai-interview", location(browser.signIn("walt", "walt-pw")));
			assertEquals(List.of("CAPTURING", "CAPTURED", "BUSY", "DONE"),
					talk(browser, "/socket/ai-interview?uuid=" + walt.getUuid(), face(150), voice(110)));
			// After the agent reports done for a matching face and voice, posting the interview
			// page sends the user on and the about page shows them signed in.
			assertEquals("/app/ui/", location(browser.post("/app/ui/ai-interview")));
			assertTrue(browser.get("/app/ui/about").body().contains("<span id=\"username\">walt</span>"));

			var impostor = new Browser(port);
			assertEquals("/app/ui/ai-interview", location(impostor.signIn("xena", "xena-pw")));
			// The fourth step is DONE even for a mismatch; face 180 and voice 210 differ from the
			// enrolled face 150 and voice 110, so posting keeps the user on the interview page.
			assertEquals("DONE", talk(impostor, "/socket/ai-interview?uuid=" + xena.getUuid(), face(180), voice(210)).get(3));
			assertEquals("/app/ui/ai-interview", location(impostor.post("/app/ui/ai-interview")));
			assertFalse(impostor.get("/app/ui/about").body().contains("xena"));
		} finally {
			App.bean(TenantAwareObjectDatabase.class).delete(policy);
		}
	}

	/**
	 * Caches one frame and enrols it three times, each of which must succeed, before saving; the
	 * voice is saved directly. The result is a user who can be matched against the same face and
	 * voice.
	 */
	User enrolled(String username, byte[] face, byte[] voice) {
		var user = createUser(username);
		faces.cacheFrame(user, face);
		for (int i = 0; i < 3; i++) {
			assertTrue(faces.enrollCurrentFrame(user));
		}
		assertTrue(faces.saveEnrollment(user));
		voices.saveVoice(user, voice);
		return user;
	}

	/**
	 * Streams a camera frame and some speech to the agent's socket as the page's script does, and
	 * gives the steps the socket reports until the agent is done.
	 */
	static List<String> talk(Browser browser, String path, byte[] frame, byte[] audio) throws Exception {
		// The listener thread puts each text message in the queue and the test thread takes them,
		// waiting up to 60 seconds for each.
		var messages = new LinkedBlockingQueue<String>();
		var socket = browser.socket(path, new WebSocket.Listener() {
			@Override
			public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
				messages.add(data.toString());
				// The default onText requests the next message; without that call no further
				// messages would be delivered.
				return WebSocket.Listener.super.onText(webSocket, data, last);
			}
		});
		// Each send is awaited before the next, so the frame is sent before the audio.
		socket.sendText(media("video", "image/jpeg", frame), true).join();
		socket.sendText(media("audio", "audio/pcm;rate=16000", audio), true).join();
		var steps = new ArrayList<String>();
		// Every message type other than TRANSCRIPT is kept in the order received, until DONE
		// arrives; the socket is then closed normally.
		while (!steps.contains("DONE")) {
			var message = messages.poll(60, TimeUnit.SECONDS);
			var type = new ObjectMapper().readTree(message).path("type").asText();
			if (!type.equals("TRANSCRIPT")) {
				steps.add(type);
			}
		}
		socket.sendClose(WebSocket.NORMAL_CLOSURE, "").join();
		return steps;
	}

	/**
	 * One JSON message with the media type, its MIME type and the bytes as standard Base64.
	 */
	static String media(String type, String mimeType, byte[] data) {
		return new ObjectMapper().createObjectNode().put("type", type).put("mimeType", mimeType)
				.put("data", Base64.getEncoder().encodeToString(data)).toString();
	}

	/**
	 * A drawn face of the height given on a grey ground, as a JPEG camera frame.
	 */
	@Test
	void agentCannotUnlockWithoutScoresThatPass() throws Exception {
		// Builds an interview socket directly over a mocked WebSocketSession with a fresh HTTP
		// session, so no face or voice has been checked when the unlock function is called.
		var user = enrolled("yves", face(150), voice(110));
		var impl = App.bean(InterviewWebsocketImpl.class);
		var session = new MockHttpSession();
		var socket = new WebSocketClient<InterviewWebsocketImpl.InterviewWebsocket>(Mockito.mock(WebSocketSession.class), Map.of(), session);
		socket.setAttachment(impl.new InterviewWebsocket(null, user));
		impl.execute(FunctionCall.builder().name("unlock_vault_access").build(), socket);
		// With no passing scores the unlock marks the session as denied and never as verified.
		assertNull(session.getAttribute("identityVerified"));
		assertEquals(Boolean.TRUE, session.getAttribute("accessDenied"));
	}

	/**
	 * Draws on a 320 by 240 grey frame, with every shape scaled by s = height / 150: for 150, s is
	 * 1 and the head ellipse is 120 by 150 pixels; for 180, s is 1.2 and it is 144 by 180. Eyes,
	 * brows, nose and mouth are placed relative to the centre at 160, 120.
	 */
	static byte[] face(int height) throws Exception {
		var image = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
		var g = image.createGraphics();
		g.setColor(new Color(90, 90, 100));
		g.fillRect(0, 0, 320, 240);
		double cx = 160, cy = 120, s = height / 150.0;
		g.setColor(new Color(225, 190, 165));
		g.fill(new Ellipse2D.Double(cx - 60 * s, cy - 75 * s, 120 * s, 150 * s));
		g.setColor(new Color(40, 30, 25));
		g.fill(new Ellipse2D.Double(cx - 38 * s, cy - 28 * s, 26 * s, 12 * s));
		g.fill(new Ellipse2D.Double(cx + 12 * s, cy - 28 * s, 26 * s, 12 * s));
		g.setStroke(new BasicStroke((float) (6 * s)));
		g.drawLine((int) (cx - 42 * s), (int) (cy - 42 * s), (int) (cx - 12 * s), (int) (cy - 44 * s));
		g.drawLine((int) (cx + 12 * s), (int) (cy - 44 * s), (int) (cx + 42 * s), (int) (cy - 42 * s));
		g.setColor(new Color(170, 120, 100));
		g.fill(new Ellipse2D.Double(cx - 10 * s, cy + 5 * s, 20 * s, 14 * s));
		g.setColor(new Color(120, 50, 50));
		g.fill(new Ellipse2D.Double(cx - 24 * s, cy + 35 * s, 48 * s, 12 * s));
		g.dispose();
		var out = new ByteArrayOutputStream();
		ImageIO.write(image, "jpeg", out);
		return out.toByteArray();
	}

	/**
	 * A second of a voice with the fundamental given and four overtones, as 16-bit PCM at 16 kHz.
	 */
	static byte[] voice(double f0) {
		// 16,000 samples of two bytes each give 32,000 bytes of little-endian PCM. Harmonic h has
		// amplitude 1/h, so the sum peaks below 1 + 1/2 + 1/3 + 1/4 + 1/5 ≈ 2.283; times 0.3 that
		// is about 0.685 of 32,767, around 22,400, which fits a short without wrapping. For 110 Hz
		// the harmonics run up to 550 Hz, far below the 8 kHz Nyquist limit.
		var pcm = ByteBuffer.allocate(32000).order(ByteOrder.LITTLE_ENDIAN);
		for (int i = 0; i < 16000; i++) {
			double x = 0;
			for (int h = 1; h <= 5; h++) {
				x += Math.sin(2 * Math.PI * f0 * h * i / 16000) / h;
			}
			pcm.putShort((short) (x * 0.3 * 32767));
		}
		return pcm.array();
	}

	/**
	 * Uses the lowest-weight user database; the display name equals the username, the email is
	 * empty, and the password is the username followed by -pw, as the sign-ins above expect.
	 */
	static User createUser(String username) {
		var db = App.beans(UserDatabase.class).stream().min(Comparator.comparing(UserDatabase::weight)).orElseThrow();
		return db.createUser(username, username, "", (username + "-pw").toCharArray(), false);
	}

	static String location(HttpResponse<String> res) {
		// Strips the scheme and host to leave the path, so the result can be compared with paths;
		// a missing Location header gives an empty string.
		return res.headers().firstValue("Location").orElse("").replaceAll("^http://[^/]+", "");
	}
}
