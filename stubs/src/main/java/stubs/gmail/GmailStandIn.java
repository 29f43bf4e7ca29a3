/*
 * Stand-in for Google's sign-in (OAuth 2.0: the consent address, which approves at once and sends
 * the browser back with a code, and the token endpoint for codes and refresh tokens), its user info
 * and the Gmail API as far as the expenses read it (messages list with a search query, a message in
 * full, attachments), on 127.0.0.1 over plain HTTP. It serves the mailboxes it is given; a token
 * names its mailbox. The query understands words (with OR in parentheses), -word, after:, before:
 * (dates as yyyy-MM-dd or yyyy/MM/dd) and is:unread.
 */
package stubs.gmail;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

public class GmailStandIn {

	/** A mail in a mailbox; attachments by file name. */
	public record Mail(String id, String from, String subject, String text, String html, Date date,
			Map<String, byte[]> attachments, boolean unread) {
	}

	private record Mailbox(String email, String name, List<Mail> mails) {
	}

	private static final Pattern MESSAGE = Pattern.compile("/gmail/v1/users/me/messages/([^/]+)(/attachments/([^/]+))?");

	private final HttpServer server;
	private final ObjectMapper mapper = new ObjectMapper();
	private final Map<String, Mailbox> mailboxes = new ConcurrentHashMap<>();
	/** Codes, refresh tokens and access tokens, each to the address of its mailbox. */
	private final Map<String, String> codes = new ConcurrentHashMap<>();
	private final Map<String, String> refreshTokens = new ConcurrentHashMap<>();
	private final Map<String, String> accessTokens = new ConcurrentHashMap<>();

	private GmailStandIn(HttpServer server) {
		this.server = server;
	}

	/**
	 * Serves on 127.0.0.1 at the port (0: a free one).
	 */
	public static GmailStandIn start(int port) throws IOException {
		var server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		var standIn = new GmailStandIn(server);
		server.createContext("/", standIn::handle);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		return standIn;
	}

	public String getUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public void addMailbox(String email, String name) {
		mailboxes.put(email, new Mailbox(email, name, new CopyOnWriteArrayList<>()));
	}

	/**
	 * Puts an unread mail into the mailbox and gives its id.
	 */
	public String deliver(String email, String from, String subject, String text, String html, Date date,
			Map<String, byte[]> attachments) {
		var mail = new Mail(UUID.randomUUID().toString().replace("-", ""), from, subject, text, html, date,
				new LinkedHashMap<>(attachments), true);
		mailboxes.get(email).mails().add(mail);
		return mail.id();
	}

	/**
	 * A refresh token for the mailbox, as the user's consent would give one.
	 */
	public String refreshToken(String email) {
		var token = "1//" + UUID.randomUUID();
		refreshTokens.put(token, email);
		return token;
	}

	private void handle(HttpExchange exchange) throws IOException {
		try (exchange) {
			var path = exchange.getRequestURI().getPath();
			var params = params(exchange);
			if (path.equals("/o/oauth2/auth")) {
				consent(exchange, params);
			} else if (path.equals("/token")) {
				token(exchange, params);
			} else {
				var auth = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
				var email = accessTokens.get(auth.replaceFirst("^Bearer ", ""));
				if (email == null) {
					answer(exchange, 401, error(401, "Request had invalid authentication credentials."));
				} else if (path.equals("/oauth2/v2/userinfo")) {
					answer(exchange, 200, Map.of("email", email, "name", mailboxes.get(email).name(), "verified_email", true));
				} else if (path.equals("/gmail/v1/users/me/messages")) {
					// Only q is read; maxResults and pageToken are ignored, so all matches come in
					// one page with no nextPageToken, unlike Gmail's paged list.
					answer(exchange, 200, list(mailboxes.get(email), params.getOrDefault("q", "")));
				} else {
					var m = MESSAGE.matcher(path);
					var mail = m.matches() ? find(email, m.group(1)) : null;
					if (mail == null) {
						answer(exchange, 404, error(404, "Requested entity was not found."));
					} else if (m.group(3) != null) {
						var content = mail.attachments().get(m.group(3));
						if (content == null) {
							answer(exchange, 404, error(404, "Requested entity was not found."));
						} else {
							answer(exchange, 200, Map.of("size", content.length, "data", Base64.getUrlEncoder().encodeToString(content)));
						}
					} else {
						// The format parameter is ignored here, so the full message always comes
						// back, whereas Gmail honours format.
						answer(exchange, 200, message(mail));
					}
				}
			}
		}
	}

	private void consent(HttpExchange exchange, Map<String, String> params) throws IOException {
		// Unlike Google, which rejects an unknown client_id or an unregistered redirect_uri, this
		// consent step checks neither and ignores scope.
		var email = params.getOrDefault("login_hint", mailboxes.keySet().stream().findFirst().orElse(null));
		if (email == null || !mailboxes.containsKey(email) || params.get("redirect_uri") == null) {
			answer(exchange, 400, Map.of("error", "invalid_request"));
			return;
		}
		var code = "4/" + UUID.randomUUID();
		codes.put(code, email);
		var to = params.get("redirect_uri") + "?code=" + URLEncoder.encode(code, StandardCharsets.UTF_8)
				+ (params.containsKey("state") ? "&state=" + URLEncoder.encode(params.get("state"), StandardCharsets.UTF_8) : "");
		exchange.getResponseHeaders().set("Location", to);
		exchange.sendResponseHeaders(302, -1);
	}

	private void token(HttpExchange exchange, Map<String, String> params) throws IOException {
		String email;
		String refresh = null;
		if ("authorization_code".equals(params.get("grant_type"))) {
			email = codes.remove(String.valueOf(params.get("code")));
			if (email != null) {
				refresh = refreshToken(email);
			}
		} else if ("refresh_token".equals(params.get("grant_type"))) {
			email = refreshTokens.get(String.valueOf(params.get("refresh_token")));
		} else {
			answer(exchange, 400, Map.of("error", "unsupported_grant_type"));
			return;
		}
		// Only the presence of client_id is checked; client_secret is ignored, while Google
		// answers wrong client credentials with invalid_client.
		if (email == null || params.get("client_id") == null) {
			answer(exchange, 400, Map.of("error", "invalid_grant", "error_description", "Bad Request"));
			return;
		}
		var access = "ya29." + UUID.randomUUID();
		accessTokens.put(access, email);
		var body = new LinkedHashMap<String, Object>();
		body.put("access_token", access);
		// Tokens here never expire despite expires_in, and the scope below is a fixed value;
		// Google's access tokens lapse, and it reports the scopes actually granted.
		body.put("expires_in", 3599);
		body.put("token_type", "Bearer");
		body.put("scope", "https://www.googleapis.com/auth/gmail.readonly");
		if (refresh != null) {
			body.put("refresh_token", refresh);
		}
		answer(exchange, 200, body);
	}

	private Mail find(String email, String id) {
		return mailboxes.get(email).mails().stream().filter(m -> m.id().equals(id)).findFirst().orElse(null);
	}

	private Map<String, Object> list(Mailbox mailbox, String query) {
		var found = new ArrayList<Map<String, Object>>();
		for (var mail : mailbox.mails()) {
			if (matches(mail, query)) {
				found.add(Map.of("id", mail.id(), "threadId", mail.id()));
			}
		}
		var result = new HashMap<String, Object>();
		if (!found.isEmpty()) {
			result.put("messages", found);
		}
		result.put("resultSizeEstimate", found.size());
		return result;
	}

	/**
	 * Whether the mail meets every term of the query; a group in parentheses is met by any of its
	 * words (OR).
	 */
	static boolean matches(Mail mail, String query) {
		// Only subject and bodies are searched; from:, has: and other operators Gmail knows are
		// sought as plain words, a bare OR outside parentheses becomes a required word, and quotes
		// stay part of the word.
		var text = (mail.subject() + " " + mail.text() + " " + mail.html()).toLowerCase();
		var m = Pattern.compile("\\(([^)]*)\\)|\\S+").matcher(query);
		while (m.find()) {
			var term = m.group();
			if (m.group(1) != null) {
				var any = false;
				for (var word : m.group(1).split("\\s+")) {
					any |= !word.equals("OR") && !word.isEmpty() && containsWord(text, word);
				}
				if (!any) {
					return false;
				}
			} else if (term.startsWith("after:")) {
				if (mail.date().before(date(term.substring(6)))) {
					return false;
				}
			} else if (term.startsWith("before:")) {
				if (!mail.date().before(date(term.substring(7)))) {
					return false;
				}
			} else if (term.equals("is:unread")) {
				if (!mail.unread()) {
					return false;
				}
			} else if (term.startsWith("-")) {
				if (containsWord(text, term.substring(1))) {
					return false;
				}
			} else if (!containsWord(text, term)) {
				return false;
			}
		}
		return true;
	}

	private static boolean containsWord(String text, String word) {
		return Pattern.compile("\\b" + Pattern.quote(word.toLowerCase()) + "\\b").matcher(text).find();
	}

	/**
	 * Gmail also accepts epoch seconds for after: and before:; here they fail to parse, and the
	 * request gets no JSON answer.
	 */
	private static Date date(String text) {
		try {
			return new SimpleDateFormat("yyyy-MM-dd").parse(text.replace('/', '-'));
		} catch (ParseException e) {
			throw new IllegalArgumentException("Invalid date " + text);
		}
	}

	private Map<String, Object> message(Mail mail) {
		var parts = new ArrayList<Map<String, Object>>();
		parts.add(part("text/plain", "", Map.of("size", mail.text().length(), "data", encode(mail.text()))));
		parts.add(part("text/html", "", Map.of("size", mail.html().length(), "data", encode(mail.html()))));
		mail.attachments().forEach((name, content) -> parts.add(part(name.toLowerCase().endsWith(".pdf")
				? "application/pdf" : "application/octet-stream", name, Map.of("size", content.length, "attachmentId", name))));
		var headers = List.of(Map.of("name", "From", "value", mail.from()), Map.of("name", "Subject", "value", mail.subject()),
				Map.of("name", "Date", "value", mail.date().toString()));
		var payload = new LinkedHashMap<String, Object>(part("multipart/mixed", "", Map.of("size", 0)));
		payload.put("headers", headers);
		payload.put("parts", parts);
		var message = new LinkedHashMap<String, Object>();
		message.put("id", mail.id());
		message.put("threadId", mail.id());
		message.put("labelIds", mail.unread() ? List.of("INBOX", "UNREAD") : List.of("INBOX"));
		message.put("internalDate", String.valueOf(mail.date().getTime()));
		message.put("payload", payload);
		return message;
	}

	private static Map<String, Object> part(String mimeType, String filename, Map<String, Object> body) {
		return Map.of("mimeType", mimeType, "filename", filename, "body", body);
	}

	private static String encode(String text) {
		return Base64.getUrlEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
	}

	private static Map<String, Object> error(int code, String message) {
		return Map.of("error", Map.of("code", code, "message", message));
	}

	private static Map<String, String> params(HttpExchange exchange) throws IOException {
		var params = new HashMap<String, String>();
		form(exchange.getRequestURI().getRawQuery(), params);
		form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), params);
		return params;
	}

	private static void form(String text, Map<String, String> into) {
		if (text == null || text.isBlank()) {
			return;
		}
		for (var pair : text.split("&")) {
			var kv = pair.split("=", 2);
			into.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
		}
	}

	private void answer(HttpExchange exchange, int status, Object body) throws IOException {
		var bytes = mapper.writeValueAsBytes(body);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		exchange.sendResponseHeaders(status, bytes.length);
		exchange.getResponseBody().write(bytes);
	}
}
