/*
 * Stand-in for the maker's INI file library (jini): reads an INI document, its [sections] of
 * name=value lines; lines starting with ";" or "#" are comments.
 */
package com.sshtools.jini;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public class INI {

	public static class Section {

		private final String key;
		private final Map<String, String> values = new LinkedHashMap<>();

		Section(String key) {
			this.key = key;
		}

		public String key() {
			return key;
		}

		/**
		 * The value of the name, or null.
		 */
		public String get(String name) {
			return values.get(name);
		}
	}

	private final List<Section> sections = new ArrayList<>();

	private INI() {
	}

	public static INI fromInput(InputStream in) throws IOException {
		var ini = new INI();
		var reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
		Section section = null;
		String line;
		while ((line = reader.readLine()) != null) {
			line = line.strip();
			if (line.isEmpty() || line.startsWith(";") || line.startsWith("#")) {
				continue;
			}
			if (line.startsWith("[") && line.endsWith("]")) {
				section = new Section(line.substring(1, line.length() - 1).strip());
				ini.sections.add(section);
			} else if (section != null && line.indexOf('=') > 0) {
				var eq = line.indexOf('=');
				section.values.put(line.substring(0, eq).strip(), line.substring(eq + 1).strip());
			}
		}
		return ini;
	}

	/**
	 * The sections, where there are any.
	 */
	public Optional<Section[]> allSectionsOr() {
		return sections.isEmpty() ? Optional.empty() : Optional.of(allSections());
	}

	public Section[] allSections() {
		return sections.toArray(new Section[0]);
	}
}
