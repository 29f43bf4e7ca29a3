/*
 * Pulls GitHub-style issue numbers out of commit text and wraps each as a ticket reference. A
 * caller-supplied Extract wins when it yields at least one id. Otherwise two built-in passes run:
 * keyword-plus-number matches, then bare "#n" references, which count only when some keyword
 * appears anywhere in the text.
 */
package com.elvevik.plugins.changelog.ticket.extractor;

import com.elvevik.plugins.changelog.model.Domain;
import com.elvevik.plugins.changelog.model.ProviderTypes;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GitHubRegexTicketExtractor implements TicketExtractor {

    /* Generic “verb + #number” */
    public static final String GENERIC_PATTERN =
            "\\b(?:fix(?:es|ed|x|e)?|close(?:s|d)?|complete(?:s|d)?|resolve(?:s|d|ve)?|refs?|references?|see|related\\s+to)[\\s:(\\[{]*#?(?!\\s)(\\d+)\\b";

    private static final Pattern KEYWORD_PRESENT = Pattern.compile(
            "\\b(?:fix(?:es|ed|x|e)?|close(?:s|d)?|complete(?:s|d)?|resolve(?:s|d|ve)?|refs?|references?|see|related\\s+to)\\b",
            Pattern.CASE_INSENSITIVE
    );

    private static final Pattern HASH_NUMBER = Pattern.compile("#(\\d+)\\b");
    private static final Pattern GENERIC = Pattern.compile(GENERIC_PATTERN, Pattern.CASE_INSENSITIVE);

    public List<Pattern> getTicketPatterns() {
        return List.of(GENERIC);
    }

    @Override
    public List<Domain.TicketRef> extract(ProviderTypes.IssueSystem issueSystem, String text, Extract e) {
        if(text == null || text.isBlank())
            return List.of();

        // An Extract that returns null or an empty set falls through to the default setup, so a
        // custom pattern that misses never suppresses the built-in matching.
        Set<String> ids = Optional.ofNullable(e)
                .map(extractor -> extractor.extractAll(text))
                .filter(l -> l != null && ! l.isEmpty()).orElseGet(() -> extractUsingDefaultSetup(text));
        return ids.stream()
                .map(id -> new Domain.TicketRef(issueSystem, id, Optional.of(id)))
                .toList();
    }

    /**
     * Example: "Fixes #12, see #15 and #20" gives 12 and 15 from the first pass, and the hash pass
     * then adds 20; "Bump to #7" yields nothing. The set drops repeats and keeps first-seen order.
     */
    private Set<String> extractUsingDefaultSetup(String text) {
        var ids = new LinkedHashSet<String>();

        /* 1) Keyword followed by a number */
        Matcher km = GENERIC.matcher(text);
        while (km.find()) {
            String id = km.group(1);
            if (id != null && !id.isBlank()) {
                ids.add(id);
            }
        }

        /* 2) Hash refs only if there is at least one keyword somewhere */
        if (KEYWORD_PRESENT.matcher(text).find()) {
            Matcher hm = HASH_NUMBER.matcher(text);
            while (hm.find()) {
                String id = hm.group(1);
                if (id != null && !id.isBlank()) {
                    ids.add(id);
                }
            }
        }
        return ids;
    }
}
