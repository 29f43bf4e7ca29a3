/*
 * Collects ticket keys from commit text, either with a caller-supplied Extract or, when none is
 * given, with a per-system default regex whose whole match becomes the key, so GitHub and
 * Bitbucket keys keep their leading hash.
 */
package com.elvevik.plugins.changelog.ticket.extractor;

import com.elvevik.plugins.changelog.model.Domain;
import com.elvevik.plugins.changelog.model.ProviderTypes;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class RegexTicketExtractor implements TicketExtractor {

    @Override
    public List<Domain.TicketRef> extract(ProviderTypes.IssueSystem issueSystem, String text, Extract extract) {
        var seen = new LinkedHashSet<String>();

        if(extract == null) {
            Pattern pattern = Pattern.compile(defaultPattern(issueSystem));
            Matcher matcher = pattern.matcher(text == null ? "" : text);
            while (matcher.find()) {
                seen.add(matcher.group());
            }
        } else {
            seen.addAll(extract.extractAll(text));
        }

        // Each reference carries the full source text, not the key, as its optional value, and
        // keys arrive already deduplicated in first-seen order.
        return seen.stream()
               .map(key -> new Domain.TicketRef(issueSystem, key, Optional.of(text)))
               .toList();
    }

    private String defaultPattern(ProviderTypes.IssueSystem issueSystem) {
        return switch (issueSystem) {
            // This match is case-sensitive: "ABC-12" matches but "abc-12" does not.
            case JIRA, GITLAB -> "[A-Z][A-Z0-9]+-\\d+";
            case GITHUB, BITBUCKET -> "#\\d+";
            case AZURE_DEVOPS -> "AB#\\d+";
        };
    }
}
