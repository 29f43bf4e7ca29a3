/*
 * Drives one round trip through a saved Telegram bot. A CHAT subscriber on the message bus records
 * each message and answers it through its replyTo. The bot is created as admin through the objects
 * API, and TelegramStandIn receives one user message. The test then waits for the answer that
 * TelegramStandIn records as sent. Everything changed for the test (the system property, the bot's
 * enabled flag, the subscriber, TelegramStandIn) is undone in the finally block.
 */
package com.elvevik.plugins.telegram;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elvevik.api.app.Browser;
import com.elvevik.api.app.ProgramTest;
import com.elvevik.api.app.messaging.Message;
import com.elvevik.api.app.messaging.MessageBus;
import com.elvevik.api.app.messaging.MessageSubscriber;
import com.elvevik.api.app.messaging.MessageType;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.server.LocalServerPort;

import stubs.telegram.TelegramStandIn;

/**
 * A user's Telegram bot, against the Bot API stand-in: saved through the objects API, it is polled;
 * what a user writes to it goes onto the message bus, and the answer of the bus's subscriber goes
 * back to the chat.
 */
@ProgramTest
class TelegramBotTest {

	static final String API_URL = "elvevik.telegram.apiUrl";
	static final String TOKEN = "4242:test-token";

	@LocalServerPort
	int port;

	@Autowired
	MessageBus messageBus;

	@Test
	void messageToTheBotIsAnsweredInItsChat() throws Exception {
		var telegram = TelegramStandIn.start(0);
		// The earlier value is kept so the finally block can put back whatever was there before
		// the test.
		var was = System.getProperty(API_URL);
		System.setProperty(API_URL, telegram.getUrl());
		// A thread-safe list, because the subscriber may add to it from the thread that delivers
		// bus messages while the test reads it.
		List<Message> taken = new CopyOnWriteArrayList<>();
		MessageSubscriber answerer = m -> {
			taken.add(m);
			// The answer is built from the incoming message's firstName metadata and payload, and
			// it goes back through the replyTo that came with the message.
			m.replyTo().onMessage(new Message(MessageType.CHAT, m.sourceId(), m.receipientId(), m.owner(), m.platform(),
					m.metadata(), "Hello " + m.metadata().get("firstName") + ", you wrote: " + m.payload(), true, null));
		};
		messageBus.subscribe(MessageType.CHAT, answerer);
		var admin = new Browser(port);
		admin.signIn("admin", ProgramTest.ADMIN_PASSWORD);
		var mapper = new ObjectMapper();
		String uuid = null;
		try {
			var saved = admin.postJson("/app/api/objects/telegramBot",
					"{\"name\":\"Helpdesk\",\"token\":\"" + TOKEN + "\",\"enabled\":true}");
			assertEquals(200, saved.statusCode(), saved.body());
			uuid = mapper.readTree(saved.body()).get("resource").get("uuid").asText();

			telegram.postMessage(TOKEN, 77, "Kari", "Where is my order (no. 12)?");
			// Waits until TelegramStandIn has recorded an outgoing message; await gives up after
			// about ten seconds.
			await(() -> !telegram.sent().isEmpty());

			// The chat id posted as the number 77 comes back as the string "77". The answer is
			// sent in MarkdownV2 mode, with the parentheses and period of the user's text escaped
			// by a backslash and the question mark left as it is.
			assertEquals(List.of(new TelegramStandIn.Sent(TOKEN, "77", "Hello Kari, you wrote: Where is my order \\(no\\. 12\\)?",
					"MarkdownV2")), telegram.sent());
			var message = taken.get(0);
			assertEquals(TelegramWormholeService.TELEGRAM_PLATFORM, message.platform());
			// The recipient of the bus message is the saved bot object, named by the uuid the
			// objects API returned.
			assertEquals(uuid, message.receipientId());
			assertEquals("admin", message.owner().getUsername());
			var id = uuid;
			// The bot, read back through the API, must report lastUpdateId 1 once the single
			// posted update is handled.
			await(() -> lastUpdateId(admin, id) == 1);
		} finally {
			if (uuid != null) {
				admin.postJson("/app/api/objects/telegramBot", "{\"uuid\":\"" + uuid + "\",\"enabled\":false}");
			}
			messageBus.unsubscribe(MessageType.CHAT, answerer);
			telegram.stop();
			// System.setProperty throws on a null value, so a property that was unset before the
			// test is cleared instead.
			if (was == null) {
				System.clearProperty(API_URL);
			} else {
				System.setProperty(API_URL, was);
			}
		}
	}

	private static int lastUpdateId(Browser browser, String uuid) {
		try {
			return new ObjectMapper().readTree(browser.get("/app/api/objects/telegramBot/" + uuid).body()).get("lastUpdateId").asInt();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static void await(BooleanSupplier condition) throws InterruptedException {
		// At most 100 checks 100 ms apart, about ten seconds. The condition is checked once more
		// in the assertion, so a success on the last wait still passes.
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			Thread.sleep(100);
		}
		assertTrue(condition.getAsBoolean(), "within 10 seconds");
	}
}
