/*
 * Stand-in for the reCAPTCHA Enterprise assessment API: on 127.0.0.1, POST
 * /v1/projects/{project}/assessments?key={apiKey} with {"event":{"token","siteKey","expectedAction",
 * ...}} answers as the API does: an unknown project or key gets a 403 error; else
 * tokenProperties (valid, invalidReason, action) and riskAnalysis (score, reasons). Tokens are the
 * ones it issued (as the browser script gets them) for a site key, action and score; each is
 * assessed once, and one issued for another site key is invalid.
 */
package stubs.recaptcha;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class RecaptchaStandIn {

	private record Issued(String siteKey, String action, double score) {
	}

	private static final ObjectMapper JSON = new ObjectMapper();

	private final HttpServer server;
	private final Map<String, String> apiKeys = new ConcurrentHashMap<>();
	private final Map<String, Issued> tokens = new ConcurrentHashMap<>();

	private RecaptchaStandIn(HttpServer server) {
		this.server = server;
	}

	/**
	 * Listens on 127.0.0.1 at the port (0: a free one).
	 */
	public static RecaptchaStandIn start(int port) throws IOException {
		var server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		var standIn = new RecaptchaStandIn(server);
		server.createContext("/v1/projects/", standIn::assess);
		server.start();
		return standIn;
	}

	/**
	 * The base URL, to which /v1/projects/... is appended.
	 */
	public String getUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/**
	 * Adds a project; its API key is returned.
	 */
	public String addProject(String projectId) {
		var key = UUID.randomUUID().toString();
		apiKeys.put(projectId, key);
		return key;
	}

	/**
	 * A token as the browser script gets one on the site for the action, which the assessment
	 * scores so (0.0 a bot to 1.0 a person).
	 */
	public String issueToken(String siteKey, String action, double score) {
		var token = UUID.randomUUID().toString();
		tokens.put(token, new Issued(siteKey, action, score));
		return token;
	}

	public void stop() {
		server.stop(0);
	}

	private void assess(HttpExchange exchange) throws IOException {
		var path = exchange.getRequestURI().getPath();
		var project = path.substring("/v1/projects/".length(), Math.max(path.indexOf("/assessments"), "/v1/projects/".length()));
		var query = exchange.getRequestURI().getQuery();
		var key = query != null && query.startsWith("key=") ? query.substring(4) : null;
		Object answer;
		int status = 200;
		if (!"POST".equals(exchange.getRequestMethod()) || !path.endsWith("/assessments") || key == null
				|| !key.equals(apiKeys.get(project))) {
			status = 403;
			answer = Map.of("error", Map.of("code", 403, "message", "The caller does not have permission", "status", "PERMISSION_DENIED"));
		} else {
			var event = JSON.readTree(exchange.getRequestBody()).path("event");
			var issued = tokens.remove(event.path("token").asText());
			var properties = new LinkedHashMap<String, Object>();
			var risk = new LinkedHashMap<String, Object>();
			if (issued == null) {
				properties.put("valid", false);
				properties.put("invalidReason", "MALFORMED");
				risk.put("score", 0.0);
			} else if (!issued.siteKey().equals(event.path("siteKey").asText())) {
				properties.put("valid", false);
				properties.put("invalidReason", "SITE_MISMATCH");
				risk.put("score", 0.0);
			} else {
				properties.put("valid", true);
				properties.put("invalidReason", "INVALID_REASON_UNSPECIFIED");
				properties.put("action", issued.action());
				risk.put("score", issued.score());
				risk.put("reasons", issued.score() < 0.5 ? List.of("AUTOMATION") : List.of());
			}
			answer = Map.of("event", JSON.convertValue(event, Map.class), "tokenProperties", properties, "riskAnalysis", risk);
		}
		var body = JSON.writeValueAsBytes(answer);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}
}
