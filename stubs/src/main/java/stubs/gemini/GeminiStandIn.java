/*
 * Stand-in for the Gemini API (generateContent, cachedContents and the model list) on 127.0.0.1, reached through
 * the setting elvevik.ai.gemini.baseUrl. It lists the models it is given; each answer is computed
 * from the request by stubs.ai.ModelLogic: text, JSON fitting the response schema, or a call of an
 * offered function (functionCall), and after the function's response the final answer. It keeps
 * the system instruction of each cached content it is given and reads it, where a request names
 * that cache, as it reads the request's own system instruction.
 */
package stubs.gemini;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;

import stubs.StandInServer;
import stubs.ai.ModelLogic;

public class GeminiStandIn extends StandInServer {

	private final List<String> models;
	private final Map<String, String> caches = new ConcurrentHashMap<>();

	private GeminiStandIn(int port, List<String> models) throws IOException {
		super(port);
		this.models = models;
	}

	/**
	 * Listens on 127.0.0.1 at the port (0: a free one), listing the given models.
	 */
	public static GeminiStandIn start(int port, String... models) throws IOException {
		return new GeminiStandIn(port, List.of(models));
	}

	public String getUrl() {
		return "http://127.0.0.1:" + getPort();
	}

	@Override
	protected String apiKey(HttpExchange exchange) {
		return StringUtils.defaultString(exchange.getRequestHeaders().getFirst("x-goog-api-key"));
	}

	@Override
	protected JsonNode error(int status, String message) {
		var error = ModelLogic.JSON.createObjectNode();
		error.putObject("error").put("code", status).put("message", message).put("status",
				status == 401 ? "UNAUTHENTICATED" : "NOT_FOUND");
		return error;
	}

	@Override
	protected JsonNode answer(String method, URI uri, JsonNode body) {
		var path = uri.getPath();
		if ("GET".equals(method) && path.endsWith("/models")) {
			var list = ModelLogic.JSON.createObjectNode();
			var array = list.putArray("models");
			for (var m : models) {
				array.addObject().put("name", "models/" + m).put("displayName", m).putArray("supportedActions")
						.add("generateContent");
			}
			return list;
		}
		if ("POST".equals(method) && path.endsWith("/cachedContents") && body != null) {
			// a cache of the system instruction given, read by the requests that name it
			var cached = ModelLogic.JSON.createObjectNode();
			cached.put("name", "cachedContents/" + java.util.UUID.randomUUID());
			caches.put(cached.get("name").asText(), text(body.path("systemInstruction")));
			cached.put("model", body.path("model").asText());
			cached.put("displayName", body.path("displayName").asText());
			return cached;
		}
		if ("POST".equals(method) && path.endsWith(":generateContent") && body != null) {
			return generate(body);
		}
		return null;
	}

	private JsonNode generate(JsonNode body) {
		String userText = "";
		int userTurns = 0;
		var called = new HashSet<String>();
		var results = new ArrayList<String>();
		for (var content : body.path("contents")) {
			var role = content.path("role").asText("user");
			var text = new StringBuilder();
			for (var part : content.path("parts")) {
				if (part.has("text")) {
					text.append(text.length() > 0 ? "\n" : "").append(part.get("text").asText());
				} else if (part.has("functionCall")) {
					called.add(part.path("functionCall").path("name").asText());
				} else if (part.has("functionResponse")) {
					var r = part.get("functionResponse");
					results.add(r.path("name").asText() + " returned " + r.path("response"));
				}
			}
			if (role.equals("user") && text.length() > 0) {
				userText = text.toString();
				userTurns++;
			}
		}
		var tools = new ArrayList<ModelLogic.Tool>();
		for (var tool : body.path("tools")) {
			for (var f : tool.path("functionDeclarations")) {
				tools.add(new ModelLogic.Tool(f.path("name").asText(), f.path("parameters")));
			}
		}
		var config = body.path("generationConfig");
		var schema = config.has("responseSchema") ? config.get("responseSchema") : config.get("responseJsonSchema");
		var system = text(body.path("systemInstruction")) + "\n" + caches.getOrDefault(body.path("cachedContent").asText(), "");
		var answer = ModelLogic.answer(userText, userTurns, tools, called, results, schema, null, system);

		var response = ModelLogic.JSON.createObjectNode();
		var candidate = response.putArray("candidates").addObject();
		var parts = candidate.putObject("content").put("role", "model").putArray("parts");
		if (answer.call() != null) {
			var call = parts.addObject().putObject("functionCall");
			call.put("name", answer.call()).set("args", answer.arguments());
		} else {
			parts.addObject().put("text", answer.text());
		}
		candidate.put("finishReason", "STOP").put("index", 0);
		int in = ModelLogic.tokens(userText), out = ModelLogic.tokens(Objects.toString(answer.text(), answer.call()));
		ObjectNode usage = response.putObject("usageMetadata");
		usage.put("promptTokenCount", in).put("candidatesTokenCount", out).put("totalTokenCount", in + out);
		return response;
	}

	private static String text(JsonNode content) {
		var text = new StringBuilder();
		content.path("parts").forEach(p -> text.append(p.path("text").asText()).append("\n"));
		return text.toString();
	}
}
