/*
 * Stand-in for the Twilio REST API (2010-04-01), the two operations 076_twilio calls through the
 * Twilio SDK: create a message (POST .../Accounts/{sid}/Messages.json) and create a call (POST
 * .../Accounts/{sid}/Calls.json), on 127.0.0.1 over plain HTTP. It keeps each message and call
 * it is asked for. A call is "answered" at once: the stand-in posts to the call's Url, as Twilio
 * does, and keeps the TwiML it gets back. A request without the account's credentials in Basic
 * authentication is refused. The program reaches it through setting elvevik.twilio.url.
 */
package stubs.twilio;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class TwilioStandIn {

	/** A message as sent: to, from (or the messaging service), text. */
	public record Message(String sid, String to, String from, String messagingServiceSid, String body) {
	}

	/** A call as placed: to, from, the URL it was answered from and the TwiML it got there. */
	public record Call(String sid, String to, String from, String url, String twiml) {
	}

	private static final Pattern PATH = Pattern.compile("/2010-04-01/Accounts/([^/]+)/(Messages|Calls)\\.json");

	private final HttpServer server;
	private final HttpClient client = HttpClient.newHttpClient();
	private final List<Message> messages = new CopyOnWriteArrayList<>();
	private final List<Call> calls = new CopyOnWriteArrayList<>();

	private TwilioStandIn(HttpServer server) {
		this.server = server;
	}

	/**
	 * Serves on 127.0.0.1 at the port (0: a free one).
	 */
	public static TwilioStandIn start(int port) throws IOException {
		var server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		var standIn = new TwilioStandIn(server);
		server.createContext("/2010-04-01/", standIn::handle);
		server.start();
		return standIn;
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/**
	 * The value of setting elvevik.twilio.url.
	 */
	public String getUrl() {
		return "http://127.0.0.1:" + getPort();
	}

	public List<Message> getMessages() {
		return messages;
	}

	public List<Call> getCalls() {
		return calls;
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		try (exchange) {
			var m = PATH.matcher(exchange.getRequestURI().getPath());
			if (!"POST".equals(exchange.getRequestMethod()) || !m.matches()) {
				answer(exchange, 404, "{\"code\":20404,\"message\":\"The requested resource was not found\",\"status\":404}");
				return;
			}
			var account = m.group(1);
			if (!account.equals(basicUser(exchange))) {
				answer(exchange, 401, "{\"code\":20003,\"message\":\"Authenticate\",\"status\":401}");
				return;
			}
			var form = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			if (m.group(2).equals("Messages")) {
				var message = new Message("SM" + sid(), form.get("To"), form.get("From"), form.get("MessagingServiceSid"),
						form.get("Body"));
				messages.add(message);
				answer(exchange, 201, json(Map.of("sid", message.sid(), "account_sid", account, "status", "queued", "to",
						String.valueOf(message.to()), "body", String.valueOf(message.body()))));
			} else {
				var sid = "CA" + sid();
				var twiml = answerCall(sid, form);
				calls.add(new Call(sid, form.get("To"), form.get("From"), form.get("Url"), twiml));
				answer(exchange, 201, json(Map.of("sid", sid, "account_sid", account, "status", "queued", "to",
						String.valueOf(form.get("To")), "from", String.valueOf(form.get("From")))));
			}
		}
	}

	/**
	 * Posts to the call's Url as Twilio does when a call is answered; the TwiML it gets, or the
	 * failure.
	 */
	private String answerCall(String sid, Map<String, String> form) {
		try {
			var body = "CallSid=" + sid + "&CallStatus=in-progress&To=" + enc(form.get("To")) + "&From=" + enc(form.get("From"));
			var res = client.send(HttpRequest.newBuilder(URI.create(form.get("Url")))
					.header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(body))
					.build(), HttpResponse.BodyHandlers.ofString());
			return res.statusCode() == 200 ? res.body() : "HTTP " + res.statusCode();
		} catch (IOException | RuntimeException e) {
			return "Failed: " + e.getMessage();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return "Failed: interrupted";
		}
	}

	private static String basicUser(HttpExchange exchange) {
		var auth = exchange.getRequestHeaders().getFirst("Authorization");
		if (auth == null || !auth.startsWith("Basic ")) {
			return null;
		}
		var decoded = new String(Base64.getDecoder().decode(auth.substring(6)), StandardCharsets.UTF_8);
		return decoded.contains(":") ? decoded.substring(0, decoded.indexOf(':')) : null;
	}

	private static Map<String, String> form(String body) {
		var form = new LinkedHashMap<String, String>();
		for (var pair : body.split("&")) {
			if (!pair.isEmpty()) {
				var i = pair.indexOf('=');
				form.put(URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), StandardCharsets.UTF_8),
						i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
			}
		}
		return form;
	}

	private static String sid() {
		return UUID.randomUUID().toString().replace("-", "");
	}

	private static String enc(String value) {
		return URLEncoder.encode(String.valueOf(value), StandardCharsets.UTF_8);
	}

	private static String json(Map<String, String> fields) {
		return fields.entrySet().stream()
				.map(e -> "\"" + e.getKey() + "\":\"" + e.getValue().replace("\\", "\\\\").replace("\"", "\\\"") + "\"")
				.collect(Collectors.joining(",", "{", "}"));
	}

	private static void answer(HttpExchange exchange, int status, String json) throws IOException {
		var bytes = json.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, bytes.length);
		exchange.getResponseBody().write(bytes);
	}
}
