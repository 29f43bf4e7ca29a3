/*
 * Defines the extractor contract and Extract, a reusable RE2J regex helper that always matches
 * case-insensitively. A null or blank regex leaves the pattern unset, so every lookup returns
 * empty. Otherwise each match contributes its first capturing group when that group is non-blank,
 * or else the whole match.
 */
package com.elvevik.plugins.changelog.ticket.extractor;

import com.google.re2j.Matcher;
import com.google.re2j.Pattern;
import com.elvevik.plugins.changelog.model.Domain;
import com.elvevik.plugins.changelog.model.ProviderTypes;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

public interface TicketExtractor {
	List<Domain.TicketRef> extract(ProviderTypes.IssueSystem issueSystem, String commitMessage, Extract extract);

	class Extract {
		Pattern pattern;

		public Extract(String regEx) {
			if(regEx == null || regEx.isBlank())
				return;

			// Any "(?i)" anywhere in the regex counts as already case-insensitive, so no prefix is
			// added in that case.
			String pat = regEx.startsWith("(?i)") || regEx.contains("(?i)") ? regEx : "(?i)" + regEx;

			this.pattern = Pattern.compile(pat);
		}

		/** Return ALL matches in the message. */
		public Set<String> extractAll(String message) {
			Set<String> results = new LinkedHashSet<>();
			if (pattern == null || message == null)
				return results;

			Matcher m = pattern.matcher(message);
			while (m.find()) {
				String k = null;
				try {
					// Prefer the first capturing group if present
					if (m.groupCount() >= 1) {
						String g1 = m.group(1);
						if (g1 != null && !g1.isBlank())
							k = g1;
						else
							k = m.group(); // fall back to entire match
					} else {
						k = m.group();
					}
				} catch (Exception e) {
					k = m.group();
				}
				// Example: the regex "(ABC-\d+)" over "abc-1 ABC-2 abc-1" gives "abc-1" and
				// "ABC-2", with the repeat dropped and the original order kept.
				results.add(k);
			}
			return results;
		}

		/** Return the first match only. */
		public Optional<String> extract(String message) {
			Set<String> all = extractAll(message);
			if (all.isEmpty())
				return Optional.empty();

			return all.stream().findFirst();
		}
	}
}
