/*
 * Stand-in for the Anthropic API (messages and the model list) on 127.0.0.1, reached through the
 * setting elvevik.ai.anthropic.baseUrl. It lists the models it is given; each answer is computed
 * from the request by stubs.ai.ModelLogic: text, or a tool_use of an offered tool (the one
 * tool_choice names, where it names one) with its input filled from the tool's schema.
 */
package stubs.anthropic;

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

public class AnthropicStandIn extends StandInServer {

	private final List<String> models;
	private final AtomicLong ids = new AtomicLong();

	private AnthropicStandIn(int port, List<String> models) throws IOException {
		super(port);
		this.models = models;
	}

	/**
	 * Listens on 127.0.0.1 at the port (0: a free one), listing the given models.
	 */
	public static AnthropicStandIn start(int port, String... models) throws IOException {
		return new AnthropicStandIn(port, List.of(models));
	}

	public String getUrl() {
		return "http://127.0.0.1:" + getPort();
	}

	@Override
	protected String apiKey(HttpExchange exchange) {
		return StringUtils.defaultString(exchange.getRequestHeaders().getFirst("x-api-key"));
	}

	@Override
	protected JsonNode error(int status, String message) {
		var error = ModelLogic.JSON.createObjectNode().put("type", "error");
		error.putObject("error").put("type", status == 401 ? "authentication_error" : "not_found_error").put("message",
				message);
		return error;
	}

	@Override
	protected JsonNode answer(String method, URI uri, JsonNode body) {
		var path = uri.getPath();
		if ("GET".equals(method) && path.endsWith("/v1/models")) {
			var list = ModelLogic.JSON.createObjectNode();
			var data = list.putArray("data");
			// A page after the one given by after_id: the models listed after it.
			var after = uri.getQuery() == null ? -1 : models.indexOf(uri.getQuery().replaceAll(".*after_id=([^&]*).*", "$1"));
			for (var m : models.subList(after + 1, models.size())) {
				data.addObject().put("type", "model").put("id", m).put("display_name", m).put("created_at",
						"2025-01-01T00:00:00Z");
			}
			// has_more is always false and the limit and before_id parameters are ignored, so
			// every model after after_id comes back on one page, unlike the Anthropic API, which
			// returns at most limit models a page and sets has_more when more remain.
			list.put("has_more", false).put("first_id", data.isEmpty() ? null : data.get(0).get("id").asText())
					.put("last_id", data.isEmpty() ? null : data.get(data.size() - 1).get("id").asText());
			return list;
		}
		if ("POST".equals(method) && path.endsWith("/v1/messages") && body != null) {
			return message(body);
		}
		return null;
	}

	private JsonNode message(JsonNode body) {
		String userText = "";
		int userTurns = 0;
		var called = new HashSet<String>();
		var names = new HashMap<String, String>();
		var results = new ArrayList<String>();
		for (var message : body.path("messages")) {
			var content = message.path("content");
			var text = new StringBuilder(content.isTextual() ? content.asText() : "");
			for (var block : content) {
				switch (block.path("type").asText()) {
				case "text" -> text.append(text.length() > 0 ? "\n" : "").append(block.path("text").asText());
				case "tool_use" -> {
					called.add(block.path("name").asText());
					names.put(block.path("id").asText(), block.path("name").asText());
				}
				case "tool_result" -> {
					var c = block.path("content");
					results.add(names.get(block.path("tool_use_id").asText()) + " returned "
							+ (c.isTextual() ? c.asText() : c.toString()));
				}
				default -> {
				}
				}
			}
			if ("user".equals(message.path("role").asText()) && text.length() > 0) {
				userText = text.toString();
				userTurns++;
			}
		}
		var tools = new ArrayList<ModelLogic.Tool>();
		for (var tool : body.path("tools")) {
			tools.add(new ModelLogic.Tool(tool.path("name").asText(), tool.path("input_schema")));
		}
		var choice = body.path("tool_choice");
		var forced = "tool".equals(choice.path("type").asText()) ? choice.path("name").asText() : null;
		var answer = ModelLogic.answer(userText, userTurns, tools, called, results, null, forced, null);

		var response = ModelLogic.JSON.createObjectNode();
		response.put("id", "msg_" + ids.incrementAndGet()).put("type", "message").put("role", "assistant").put("model",
				body.path("model").asText());
		var content = response.putArray("content");
		if (answer.call() != null) {
			content.addObject().put("type", "tool_use").put("id", "toolu_" + ids.incrementAndGet())
					.put("name", answer.call()).set("input", answer.arguments());
		} else {
			content.addObject().put("type", "text").put("text", answer.text());
		}
		// The stop reason is only tool_use or end_turn, since max_tokens and stop_sequences in the
		// request are never read, unlike the Anthropic API, which can stop with max_tokens or
		// stop_sequence.
		response.put("stop_reason", answer.call() != null ? "tool_use" : "end_turn").putNull("stop_sequence");
		response.putObject("usage").put("input_tokens", ModelLogic.tokens(userText)).put("output_tokens",
				ModelLogic.tokens(answer.call() != null ? answer.arguments().toString() : answer.text()));
		return response;
	}
}
