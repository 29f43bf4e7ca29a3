/*
 * Stand-in for the OpenAI chat completions and models API on 127.0.0.1 under /v1, the API 004 uses
 * (setting elvevik.ai.openai.baseUrl) and Ollama's OpenAI-compatible API that 003 uses (its
 * configured base URL). It lists the models it is given; each answer is computed from the request
 * by stubs.ai.ModelLogic (the system messages read as the system instruction): text, JSON fitting
 * response_format's schema, or a tool call of an offered function with its arguments filled from
 * the function's schema.
 */
package stubs.openai;

import com.fasterxml.jackson.databind.JsonNode;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.lang3.StringUtils;

import stubs.StandInServer;
import stubs.ai.ModelLogic;

public class OpenAIStandIn extends StandInServer {

	private final List<String> models;
	private final AtomicLong ids = new AtomicLong();

	private OpenAIStandIn(int port, List<String> models) throws IOException {
		super(port);
		this.models = models;
	}

	/**
	 * Listens on 127.0.0.1 at the port (0: a free one), listing the given models.
	 */
	public static OpenAIStandIn start(int port, String... models) throws IOException {
		return new OpenAIStandIn(port, List.of(models));
	}

	/**
	 * The base URL of the API (with /v1), as the OpenAI client takes it.
	 */
	public String getUrl() {
		return "http://127.0.0.1:" + getPort() + "/v1";
	}

	@Override
	protected String apiKey(HttpExchange exchange) {
		return StringUtils.removeStart(StringUtils.defaultString(exchange.getRequestHeaders().getFirst("Authorization")),
				"Bearer").trim();
	}

	@Override
	protected JsonNode error(int status, String message) {
		var error = ModelLogic.JSON.createObjectNode();
		error.putObject("error").put("message", message).put("type",
				status == 401 ? "invalid_request_error" : "not_found").putNull("param").putNull("code");
		return error;
	}

	@Override
	protected JsonNode answer(String method, URI uri, JsonNode body) {
		var path = uri.getPath();
		if ("GET".equals(method) && path.endsWith("/v1/models")) {
			var list = ModelLogic.JSON.createObjectNode().put("object", "list");
			var data = list.putArray("data");
			for (var m : models) {
				// created and owned_by are fixed values, the same for every model listed.
				data.addObject().put("id", m).put("object", "model").put("created", 1735689600L).put("owned_by",
						"stand-in");
			}
			return list;
		}
		// stream and n are ignored, so one non-streamed choice always comes back, where OpenAI's
		// API sends server-sent events for stream:true and n choices for n.
		if ("POST".equals(method) && path.endsWith("/v1/chat/completions") && body != null) {
			return completion(body);
		}
		return null;
	}

	private JsonNode completion(JsonNode body) {
		String userText = "";
		int userTurns = 0;
		var called = new HashSet<String>();
		var names = new HashMap<String, String>();
		var results = new ArrayList<String>();
		var system = new StringBuilder();
		for (var message : body.path("messages")) {
			var content = message.path("content");
			var text = new StringBuilder(content.isTextual() ? content.asText() : "");
			for (var part : content) {
				if ("text".equals(part.path("type").asText())) {
					text.append(text.length() > 0 ? "\n" : "").append(part.path("text").asText());
				}
			}
			for (var call : message.path("tool_calls")) {
				called.add(call.path("function").path("name").asText());
				names.put(call.path("id").asText(), call.path("function").path("name").asText());
			}
			switch (message.path("role").asText()) {
			case "user" -> {
				if (text.length() > 0) {
					userText = text.toString();
					userTurns++;
				}
			}
			case "tool" -> results.add(names.get(message.path("tool_call_id").asText()) + " returned " + text);
			case "system", "developer" -> system.append(text).append("\n");
			default -> {
			}
			}
		}
		var tools = new ArrayList<ModelLogic.Tool>();
		for (var tool : body.path("tools")) {
			tools.add(new ModelLogic.Tool(tool.path("function").path("name").asText(),
					tool.path("function").path("parameters")));
		}
		var format = body.path("response_format");
		var schema = "json_schema".equals(format.path("type").asText()) ? format.path("json_schema").path("schema") : null;
		var answer = ModelLogic.answer(userText, userTurns, tools, called, results, schema, null, system.toString());

		var response = ModelLogic.JSON.createObjectNode();
		response.put("id", "chatcmpl-" + ids.incrementAndGet()).put("object", "chat.completion")
				.put("created", System.currentTimeMillis() / 1000).put("model", body.path("model").asText());
		var choice = response.putArray("choices").addObject().put("index", 0);
		var message = choice.putObject("message").put("role", "assistant").putNull("refusal");
		if (answer.call() != null) {
			message.putNull("content");
			var call = message.putArray("tool_calls").addObject().put("id", "call_" + ids.incrementAndGet()).put("type",
					"function");
			call.putObject("function").put("name", answer.call()).put("arguments", answer.arguments().toString());
		} else {
			message.put("content", answer.text());
		}
		choice.put("finish_reason", answer.call() != null ? "tool_calls" : "stop").putNull("logprobs");
		// prompt_tokens counts only the last user text, not the whole conversation with system
		// messages and tools as OpenAI counts it.
		int in = ModelLogic.tokens(userText),
				out = ModelLogic.tokens(answer.call() != null ? answer.arguments().toString() : answer.text());
		response.putObject("usage").put("prompt_tokens", in).put("completion_tokens", out).put("total_tokens", in + out);
		return response;
	}
}
