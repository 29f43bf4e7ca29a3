/*
 * The answering part shared by the stand-ins of the AI provider APIs (stubs.gemini, stubs.anthropic,
 * stubs.openai): no model, each answer computed from the request. A text answer echoes the user's
 * last message (numbered within the conversation) and what the called functions returned. A JSON
 * answer fills the given schema: a property takes the value written as name=value in the user's
 * text (name=a,b for an array of values), else a required text property takes the user's text, a
 * required number 0, a required boolean false; where the text holds instructions and JSON data, the
 * answer follows them (stubs.ai.Reading), as it follows the system instruction (text values of its
 * JSON example most like the user's text, names it lists). Offered functions are called, each
 * once and in turn, with arguments filled the same way from their parameter schemas; a function
 * that requires no parameter is called only where the text gives one of its parameters as
 * name=value.
 */
package stubs.ai;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

public class ModelLogic {

	public static final ObjectMapper JSON = new ObjectMapper();

	private static final Pattern PAIR = Pattern.compile("(\\w+)=(\"([^\"]*)\"|[^\\s\"]+)");

	/**
	 * A function the request offers: its name and the JSON schema of its arguments.
	 */
	public record Tool(String name, JsonNode parameters) {
	}

	/**
	 * What the model answers: a call of a function (with its arguments), or text (which is JSON
	 * where a schema was given).
	 */
	public record Answer(String call, ObjectNode arguments, String text) {
	}

	/**
	 * @param userText the text of the user's last message
	 * @param userTurns how many user messages the conversation holds
	 * @param tools the functions offered
	 * @param called the functions called so far in the conversation
	 * @param results what the called functions returned, as text
	 * @param schema the schema the answer must fit, or null for text
	 * @param forced a function the request requires to be called, or null
	 * @param system the system instruction, or null
	 */
	public static Answer answer(String userText, int userTurns, List<Tool> tools, Set<String> called, List<String> results,
			JsonNode schema, String forced, String system) {
		for (var tool : tools) {
			if (forced != null ? tool.name().equals(forced) : !called.contains(tool.name()) && asked(tool, basis(userText, results))) {
				return new Answer(tool.name(), fillObject(tool.parameters(), basis(userText, results)), null);
			}
		}
		if (schema != null) {
			return new Answer(null, null,
					Reading.refine(schema, fill(schema, null, true, pairs(basis(userText, results)), userText), userText, system).toString());
		}
		var reply = new StringBuilder("You said: ").append(userText);
		if (userTurns > 1) {
			reply.append(" (message ").append(userTurns).append(")");
		}
		for (var result : results) {
			reply.append("\n").append(result);
		}
		return new Answer(null, null, reply.toString());
	}

	/**
	 * The words of a text, as a count of tokens.
	 */
	public static int tokens(String text) {
		return text == null || text.isBlank() ? 0 : text.trim().split("\\s+").length;
	}

	/**
	 * The function requires parameters, or the text gives one of its parameters.
	 */
	private static boolean asked(Tool tool, String text) {
		var given = pairs(text).keySet();
		if (!tool.parameters().path("required").isEmpty()) {
			return true;
		}
		for (var names = tool.parameters().path("properties").fieldNames(); names.hasNext();) {
			if (given.contains(names.next())) {
				return true;
			}
		}
		return false;
	}

	private static String basis(String userText, List<String> results) {
		return results.isEmpty() ? userText : userText + "\n" + String.join("\n", results);
	}

	private static ObjectNode fillObject(JsonNode schema, String text) {
		var filled = schema == null || schema.isMissingNode() ? null : fill(schema, null, true, pairs(text), text);
		return filled instanceof ObjectNode o ? o : JSON.createObjectNode();
	}

	private static Map<String, String> pairs(String text) {
		var pairs = new LinkedHashMap<String, String>();
		var m = PAIR.matcher(text == null ? "" : text);
		while (m.find()) {
			pairs.putIfAbsent(m.group(1), m.group(3) != null ? m.group(3) : m.group(2));
		}
		return pairs;
	}

	private static String type(JsonNode schema) {
		var type = schema.path("type");
		if (type.isArray()) {
			for (var t : type) {
				if (!"null".equalsIgnoreCase(t.asText())) {
					return t.asText().toLowerCase();
				}
			}
		}
		return type.isTextual() ? type.asText().toLowerCase() : schema.has("properties") ? "object" : "string";
	}

	private static JsonNode fill(JsonNode schema, String name, boolean required, Map<String, String> pairs, String text) {
		var given = name == null ? null : pairs.get(name);
		switch (type(schema)) {
		case "object": {
			var object = JSON.createObjectNode();
			Set<String> requiredNames = new HashSet<>();
			schema.path("required").forEach(r -> requiredNames.add(r.asText()));
			schema.path("properties").fields().forEachRemaining(p -> {
				var value = fill(p.getValue(), p.getKey(), requiredNames.contains(p.getKey()), pairs, text);
				if (value != null) {
					object.set(p.getKey(), value);
				}
			});
			return object.isEmpty() && !required ? null : object;
		}
		case "array": {
			ArrayNode array = JSON.createArrayNode();
			var items = schema.path("items");
			if (given != null) {
				for (var value : given.split(",")) {
					array.add(scalar(items, value.trim()));
				}
			} else {
				var item = fill(items, null, false, pairs, text);
				if (item != null) {
					array.add(item);
				}
			}
			return array.isEmpty() && !required ? null : array;
		}
		case "integer":
		case "number":
		case "boolean":
			return given != null ? scalar(schema, given) : required ? scalar(schema, null) : null;
		default:
			return given != null ? JSON.getNodeFactory().textNode(given)
					: required && name != null ? JSON.getNodeFactory().textNode(text) : null;
		}
	}

	private static JsonNode scalar(JsonNode schema, String value) {
		var f = JSON.getNodeFactory();
		try {
			switch (type(schema)) {
			case "integer":
				return f.numberNode(value == null ? 0 : Long.parseLong(value));
			case "number":
				return f.numberNode(value == null ? 0 : Double.parseDouble(value));
			case "boolean":
				return f.booleanNode(Boolean.parseBoolean(value));
			default:
				return f.textNode(value);
			}
		} catch (NumberFormatException e) {
			return f.textNode(value);
		}
	}
}
