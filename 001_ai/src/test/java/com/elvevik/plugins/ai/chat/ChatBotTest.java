/*
 * Tests a chat bot end to end. The bot is created through the objects API. Its locked page is
 * rendered by calling generateAuthenticatedContent as admin inside a mock request. The chat
 * session uuid from that page opens the chat-socket websocket, where binary frames are checked in
 * order. The provider is fixed to anthropic for the whole class, so the page must show the Claude
 * model.
 */
package com.elvevik.plugins.ai.chat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elvevik.api.app.Browser;
import com.elvevik.api.app.ProgramTest;
import com.elvevik.api.permissions.PermissionService;
import com.elvevik.api.servlet.OnRequest;
import com.elvevik.api.user.UserService;
import com.elvevik.plugins.ai.AIStandIns;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.jsoup.Jsoup;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * Chat bots: kept through the objects API; their chat page, locked by the licence check, starts a
 * chat from behind the lock; the chat-socket websocket takes prompts and gives the bot's replies.
 */
@ProgramTest
class ChatBotTest {

	@RegisterExtension
	static AIStandIns standIns = new AIStandIns();

	@LocalServerPort
	int port;

	@Autowired
	AIChatPage page;

	@Autowired
	PermissionService permissions;

	@Autowired
	UserService users;

	@BeforeAll
	static void chooseProvider() {
		System.setProperty("elvevik.ai.provider", "anthropic");
	}

	@AfterAll
	static void clearProvider() {
		System.clearProperty("elvevik.ai.provider");
	}

	@Test
	void botChatsThroughItsPageAndSocket() throws Exception {
		var browser = new Browser(port);
		browser.signIn("admin", ProgramTest.ADMIN_PASSWORD);
		var saved = browser.postJson("/app/api/objects/aiChatBot", "{\"name\":\"Helper\",\"instructions\":\"Be brief.\"}");
		assertEquals(200, saved.statusCode());
		var bot = new ObjectMapper().readTree(saved.body()).path("resource").path("uuid").asText();
		// The bot's page redirects to the dashboard under the licence lock, so its content is
		// produced through the page object below.
		assertTrue(browser.get("/app/ui/ai-chat/" + bot).headers().firstValue("Location").orElseThrow().endsWith("/app/ui/dashboard"));

		var document = Jsoup.parse(getClass().getResourceAsStream("AbstractChatPage.html"), "UTF-8", "");
		// The page's uuid field is set by reflection because the mock request alone does not give
		// the page the bot. The page template is filled in as if the bot had been requested.
		permissions.as(users.getUser("admin"), () -> OnRequest.run(new MockHttpServletRequest("GET", "/app/ui/ai-chat/" + bot), () -> {
			ReflectionTestUtils.setField(page, "uuid", bot);
			page.generateAuthenticatedContent(document);
			return null;
		}));
		assertEquals("Helper", document.getElementById("bot-name").text());
		assertEquals(AIStandIns.CLAUDE_MODEL, document.getElementById("model-name").text());
		// The filled body carries the chat session's uuid, which the socket's query needs.
		var session = document.body().attr("uuid");

		var frames = new Frames();
		var socket = HttpClient.newHttpClient().newWebSocketBuilder()
				.buildAsync(URI.create("ws://127.0.0.1:" + port + "/socket/chat-socket?uuid=" + session), frames).join();
		// Right after connecting, the socket sends three frames with ids 0, 1 and 255, in that
		// order.
		assertEquals(List.of(0, 1, 255), List.of(frames.next().id, frames.next().id, frames.next().id));

		var prompt = "Where is the ferry".getBytes(StandardCharsets.UTF_8);
		// The outgoing frame is one byte with the value 100, a 4-byte big-endian length, then the
		// UTF-8 prompt. "Where is the ferry" is 18 bytes, so the frame is 23, and flip sets
		// position 0 and limit 23 before sending.
		socket.sendBinary(ByteBuffer.allocate(5 + prompt.length).put((byte) 100).putInt(prompt.length).put(prompt).flip(), true).join();
		// The prompt is echoed under id 2 with the text as its second string, followed by 0, the
		// reply under 1, and 255.
		var echo = frames.next();
		assertEquals(2, echo.id);
		assertEquals("Where is the ferry", echo.strings.get(1));
		assertEquals(0, frames.next().id);
		var reply = frames.next();
		assertEquals(1, reply.id);
		assertEquals("You said: Where is the ferry", reply.strings.get(1));
		assertEquals(255, frames.next().id);
		socket.sendClose(WebSocket.NORMAL_CLOSURE, "").join();
	}

	record Frame(int id, List<String> strings) {
	}

	/**
	 * The frames the socket sends: an id, then length-prefixed UTF-8 strings.
	 */
	static class Frames implements WebSocket.Listener {

		private final BlockingQueue<Frame> frames = new LinkedBlockingQueue<>();
		/**
		 * Holds the fragments of one message until its last part arrives.
		 */
		private final ByteArrayOutputStream partial = new ByteArrayOutputStream();

		@Override
		public CompletionStage<?> onBinary(WebSocket webSocket, ByteBuffer data, boolean last) {
			var bytes = new byte[data.remaining()];
			data.get(bytes);
			partial.writeBytes(bytes);
			if (last) {
				var frame = ByteBuffer.wrap(partial.toByteArray());
				partial.reset();
				// The id is the first byte read unsigned, so 255 stays 255. Then, while at least 4
				// bytes remain, a big-endian length is read and that many bytes as UTF-8.
				var id = frame.get() & 0xff;
				var strings = new ArrayList<String>();
				while (frame.remaining() >= 4) {
					var text = new byte[frame.getInt()];
					frame.get(text);
					strings.add(new String(text, StandardCharsets.UTF_8));
				}
				frames.add(new Frame(id, strings));
			}
			// The listener must ask for the next message each time, or no further frames are
			// delivered.
			webSocket.request(1);
			return null;
		}

		Frame next() throws InterruptedException {
			// Waits up to 10 seconds for a frame and fails the test if none comes.
			var frame = frames.poll(10, TimeUnit.SECONDS);
			if (frame == null) {
				throw new AssertionError("No frame came");
			}
			return frame;
		}
	}
}
