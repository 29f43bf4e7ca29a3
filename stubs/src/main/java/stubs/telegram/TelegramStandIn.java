/*
 * Stand-in for the Telegram Bot API: getUpdates (long polling with offset and timeout) and
 * sendMessage, for any bot token, on 127.0.0.1 over plain HTTP. It keeps what bots send. A test, or a
 * user with curl, posts a chat message for a bot (POST /stand-in/bot<token>/message with chat_id,
 * text and first_name as form fields), which becomes the bot's next update; GET
 * /stand-in/bot<token>/sent lists what the bot has sent.
 */
package stubs.telegram;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

public class TelegramStandIn {

	/** A message a bot sent to a chat. */
	public record Sent(String token, String chatId, String text, String parseMode) {
	}

	private static final Pattern BOT = Pattern.compile("/(stand-in/)?bot([^/]+)/(\\w+)");
	private static final long MAX_WAIT_SECONDS = 50;

	private final HttpServer server;
	private final ObjectMapper mapper = new ObjectMapper();
	private final Map<String, List<Map<String, Object>>> updates = new HashMap<>();
	private final List<Sent> sent = new ArrayList<>();
	private int nextUpdateId = 1;
	private long nextMessageId = 1;

	private TelegramStandIn(HttpServer server) {
		this.server = server;
	}

	/**
	 * Serves on 127.0.0.1 at the port (0: a free one).
	 */
	public static TelegramStandIn start(int port) throws IOException {
		var server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		var standIn = new TelegramStandIn(server);
		server.createContext("/", standIn::handle);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		return standIn;
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/** The address to give the program as the Bot API's. */
	public String getUrl() {
		return "http://127.0.0.1:" + getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/**
	 * A user writes text to the bot in the chat; it becomes the bot's next update.
	 */
	public synchronized void postMessage(String token, long chatId, String firstName, String text) {
		var chat = Map.<String, Object>of("id", chatId, "first_name", firstName, "type", "private");
		var message = Map.<String, Object>of("message_id", nextMessageId++, "date", System.currentTimeMillis() / 1000,
				"chat", chat, "text", text);
		updates.computeIfAbsent(token, t -> new ArrayList<>()).add(Map.of("update_id", nextUpdateId++, "message", message));
		notifyAll();
	}

	/** What bots have sent, in order. */
	public synchronized List<Sent> sent() {
		return List.copyOf(sent);
	}

	private void handle(HttpExchange exchange) throws IOException {
		try (exchange) {
			var m = BOT.matcher(exchange.getRequestURI().getPath());
			if (!m.matches()) {
				answer(exchange, 404, Map.of("ok", false, "error_code", 404, "description", "Not Found"));
				return;
			}
			var token = m.group(2);
			var params = params(exchange);
			Object result;
			switch ((m.group(1) == null ? "" : "stand-in/") + m.group(3)) {
			case "getUpdates" -> result = getUpdates(token, number(params.get("offset"), 0),
					Math.min(number(params.get("timeout"), 0), MAX_WAIT_SECONDS));
			case "sendMessage" -> result = sendMessage(token, params);
			case "stand-in/message" -> {
				postMessage(token, number(params.get("chat_id"), 1), params.getOrDefault("first_name", "User"),
						params.getOrDefault("text", ""));
				result = true;
			}
			case "stand-in/sent" -> result = sent().stream().filter(s -> s.token().equals(token)).toList();
			default -> {
				answer(exchange, 404, Map.of("ok", false, "error_code", 404, "description", "Not Found: method not found"));
				return;
			}
			}
			answer(exchange, 200, Map.of("ok", true, "result", result));
		} catch (IllegalArgumentException e) {
			answer(exchange, 400, Map.of("ok", false, "error_code", 400, "description", "Bad Request: " + e.getMessage()));
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * The bot's updates from the offset on, waiting up to timeout seconds for one; updates below the
	 * offset are confirmed and forgotten.
	 */
	private synchronized List<Map<String, Object>> getUpdates(String token, long offset, long timeout)
			throws InterruptedException {
		var list = updates.computeIfAbsent(token, t -> new ArrayList<>());
		var until = System.currentTimeMillis() + timeout * 1000;
		while (true) {
			list.removeIf(u -> ((Integer) u.get("update_id")) < offset);
			var left = until - System.currentTimeMillis();
			if (!list.isEmpty() || left <= 0) {
				return List.copyOf(list);
			}
			wait(left);
		}
	}

	private synchronized Map<String, Object> sendMessage(String token, Map<String, String> params) {
		var chatId = params.get("chat_id");
		var text = params.get("text");
		if (chatId == null || text == null || text.isEmpty()) {
			throw new IllegalArgumentException(chatId == null ? "chat_id is empty" : "message text is empty");
		}
		sent.add(new Sent(token, chatId, text, params.get("parse_mode")));
		return Map.of("message_id", nextMessageId++, "date", System.currentTimeMillis() / 1000,
				"chat", Map.of("id", Long.parseLong(chatId)), "text", text);
	}

	/**
	 * The query's parameters and those of a JSON or form body.
	 */
	@SuppressWarnings("unchecked")
	private Map<String, String> params(HttpExchange exchange) throws IOException {
		var params = new HashMap<String, String>();
		form(exchange.getRequestURI().getRawQuery(), params);
		var body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		var type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
		if (type.startsWith("application/json") && !body.isBlank()) {
			((Map<String, Object>) mapper.readValue(body, Map.class)).forEach((k, v) -> params.put(k, String.valueOf(v)));
		} else {
			form(body, params);
		}
		return params;
	}

	private static void form(String text, Map<String, String> into) {
		if (text == null || text.isBlank()) {
			return;
		}
		for (var pair : text.split("&")) {
			var kv = pair.split("=", 2);
			into.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
					kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
		}
	}

	private static long number(String value, long otherwise) {
		try {
			return value == null ? otherwise : Long.parseLong(value);
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("not a number: " + value);
		}
	}

	private void answer(HttpExchange exchange, int status, Object body) throws IOException {
		var bytes = mapper.writeValueAsBytes(body);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, bytes.length);
		exchange.getResponseBody().write(bytes);
	}
}
