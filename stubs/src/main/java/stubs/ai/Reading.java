/*
 * Part of the AI provider stand-ins' answering (stubs.ai.ModelLogic): where the user's text holds
 * instructions followed by JSON data, or the request holds a system instruction (read after the
 * user's instructions), a JSON answer filled from the schema follows them, changing
 * only values that the filling left as the user's whole text (never a value given as name=value).
 * An array of objects takes one item per object of the first array in the data whose objects share
 * a property name with its items; in such an item a text property takes the object's value of the
 * same name, else the object's first text holding words. A text property takes the first of the
 * values the instructions list for its array (or for itself) on a line naming it before a colon,
 * when they are capitalised names ("allowed sections: Added, Fixed" or "- Highlights" items under
 * the line, or the first "Name - description" line below it); else the quoted value such a line
 * gives it ("- date: use "unknown""); else the instruction line that quotes its name. A number
 * left 0 (not given as name=value) takes the first "- 4: ..." item right under a line naming it. Where the user's text holds no JSON data and the system
 * instruction holds JSON examples sharing a property name with the schema, a text property takes
 * the value of the same name in the example with the most words of the user's text (the first
 * such example where none shares a word).
 */
package stubs.ai;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

class Reading {

	private static final Pattern NAMES = Pattern.compile("[A-Z][A-Za-z]*( [A-Z][A-Za-z]*){0,2}");
	private static final Pattern QUOTED = Pattern.compile("\"([^\"]+)\"");
	private static final Pattern SCORE = Pattern.compile("- (\\d+):.*");

	private final String userText;
	private final List<String> instructions = new ArrayList<>();
	private JsonNode data;

	private Reading(String userText, String system) {
		this.userText = userText;
		for (int at = userText.indexOf('{'); at >= 0 && data == null; at = userText.indexOf('{', at + 1)) {
			try {
				data = ModelLogic.JSON.readTree(userText.substring(at));
				userText.substring(0, at).lines().map(String::strip).forEach(instructions::add);
			} catch (Exception e) {
				// not JSON from here
			}
		}
		if (system != null) {
			system.lines().map(String::strip).forEach(instructions::add);
		}
	}

	static JsonNode refine(JsonNode schema, JsonNode answer, String userText, String system) {
		var reading = new Reading(userText, system);
		return reading.refine(schema, answer, reading.data == null ? example(schema, userText, system) : null, null, null);
	}

	private static JsonNode example(JsonNode schema, String userText, String system) {
		var words = new HashSet<>(List.of(userText.split("\\s+")));
		JsonNode best = null;
		long most = -1;
		for (int at = system == null ? -1 : system.indexOf('{'); at >= 0; at = system.indexOf('{', at + 1)) {
			try (var parser = ModelLogic.JSON.createParser(system.substring(at))) {
				JsonNode example = ModelLogic.JSON.readTree(parser);
				at += (int) parser.getCurrentLocation().getCharOffset() - 1;
				boolean shares = false;
				for (var names = example.fieldNames(); names.hasNext();) {
					shares |= schema.path("properties").has(names.next());
				}
				long count = 0;
				for (var value : example) {
					count += value.isTextual() ? List.of(value.asText().split("\\s+")).stream().filter(words::contains).count() : 0;
				}
				if (shares && count > most) {
					best = example;
					most = count;
				}
			} catch (Exception e) {
				// not JSON from here
			}
		}
		return best;
	}

	private JsonNode refine(JsonNode schema, JsonNode value, JsonNode element, String list, String name) {
		if (value instanceof ObjectNode object) {
			schema.path("properties").fields().forEachRemaining(p -> {
				if (object.has(p.getKey())) {
					object.set(p.getKey(), refine(p.getValue(), object.get(p.getKey()), element, list, p.getKey()));
				}
			});
			return object;
		}
		if (value instanceof ArrayNode array && array.size() > 0 && array.get(0).isObject()) {
			var items = schema.path("items");
			Set<String> names = new HashSet<>();
			items.path("properties").fieldNames().forEachRemaining(names::add);
			var source = data == null ? null : find(data, names);
			var out = ModelLogic.JSON.createArrayNode();
			if (source == null) {
				array.forEach(item -> out.add(refine(items, item, element, name, null)));
			} else {
				source.forEach(o -> out.add(refine(items, array.get(0).deepCopy(), o, name, null)));
			}
			return out;
		}
		if (value.isNumber() && value.asLong() == 0 && name != null && !userText.contains(name + "=")) {
			for (int i = 0; i + 1 < instructions.size(); i++) {
				var score = SCORE.matcher(instructions.get(i + 1));
				if (instructions.get(i).toLowerCase().contains(name.toLowerCase()) && score.matches()) {
					return ModelLogic.JSON.getNodeFactory().numberNode(Long.parseLong(score.group(1)));
				}
			}
		}
		if (!value.isTextual() || !value.asText().equals(userText) || name == null) {
			return value;
		}
		var text = element == null ? null : fromElement(element, name);
		if (text == null && list != null) {
			text = listed(list);
		}
		if (text == null) {
			text = listed(name);
		}
		if (text == null) {
			text = quoted(name);
		}
		if (text == null) {
			text = instructions.stream().filter(l -> l.contains("\"" + name + "\"")).findFirst()
					.map(l -> l.replaceFirst("^- ", "")).orElse(null);
		}
		return text == null ? value : ModelLogic.JSON.getNodeFactory().textNode(text);
	}

	private static String fromElement(JsonNode element, String name) {
		if (element.path(name).isValueNode()) {
			return element.get(name).asText();
		}
		for (var v : element) {
			if (v.isTextual() && v.asText().contains(" ")) {
				return v.asText();
			}
		}
		return null;
	}

	/**
	 * The first array (depth first) of objects sharing a property name with the given names.
	 */
	private static JsonNode find(JsonNode node, Set<String> names) {
		if (node.isArray() && node.size() > 0 && node.get(0).isObject()) {
			var fields = new HashSet<String>();
			node.get(0).fieldNames().forEachRemaining(fields::add);
			fields.retainAll(names);
			if (!fields.isEmpty()) {
				return node;
			}
		}
		for (var child : node) {
			var found = find(child, names);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/**
	 * The line's part before its colon names the key (or the key without a plural s).
	 */
	private boolean names(String line, String key) {
		var colon = line.indexOf(':');
		var stem = key.endsWith("s") ? key.substring(0, key.length() - 1) : key;
		return colon > 0 && line.substring(0, colon).toLowerCase().contains(stem.toLowerCase());
	}

	private String listed(String key) {
		for (int i = 0; i < instructions.size(); i++) {
			var line = instructions.get(i);
			if (!names(line, key)) {
				continue;
			}
			var after = line.substring(line.indexOf(':') + 1).strip();
			List<String> items = new ArrayList<>();
			if (after.isEmpty()) {
				for (int j = i + 1; j < instructions.size() && instructions.get(j).startsWith("- "); j++) {
					items.add(instructions.get(j).substring(2).strip());
				}
				for (int j = i + 1; items.isEmpty() && j < instructions.size() && !instructions.get(j).contains(":"); j++) {
					if (instructions.get(j).contains(" - ")) {
						items.add(instructions.get(j).substring(0, instructions.get(j).indexOf(" - ")).strip());
					}
				}
			} else {
				for (var item : after.split(",")) {
					items.add(item.strip().replaceAll("\\.$", ""));
				}
			}
			if (!items.isEmpty() && items.stream().allMatch(s -> NAMES.matcher(s).matches())) {
				return items.get(0);
			}
		}
		return null;
	}

	private String quoted(String key) {
		for (var line : instructions) {
			if (names(line, key)) {
				var before = line.substring(0, line.indexOf(':')).replaceFirst("^- ", "").split("/");
				var values = new ArrayList<String>();
				var m = QUOTED.matcher(line);
				while (m.find()) {
					values.add(m.group(1));
				}
				int index = 0;
				for (int i = 0; i < before.length; i++) {
					if (before[i].strip().equalsIgnoreCase(key)) {
						index = i;
					}
				}
				if (!values.isEmpty()) {
					return values.get(Math.min(index, values.size() - 1));
				}
			}
		}
		return null;
	}
}
