/*
 * Checks a parsed AI release-notes response against the sanitised gist it was made from, throwing
 * IllegalStateException on the first problem. The section list must be non-empty and every name
 * must come from a fixed set. Entries must be non-null with a non-blank title of at most 120
 * characters and a description of at most 1000. Commit short SHAs and issue keys must all appear
 * in the gist. The generator treats any throw as a failed generation.
 */
package com.elvevik.plugins.changelog.ai.release;

import com.elvevik.plugins.changelog.model.Domain;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class ReleaseResponseAIValidator {

    private static Logger log = LoggerFactory.getLogger(ReleaseResponseAIValidator.class);

    /**
     * Lengths are String.length on the untrimmed text: a 120-character title passes, 121 fails.
     */
    private static final int MAX_TITLE_LEN = 120;
    private static final int MAX_DESC_LEN = 1000;

    /**
     * Matching is exact and case-sensitive, and must mirror the developer prompt's list.
     * "Highlights " with a trailing space fails. A null name makes contains throw
     * NullPointerException, because Set.of rejects null lookups.
     */
    private static final Set<String> ALLOWED_SECTIONS = Set.of(
            "Highlights",
            "New Features",
            "Improvements",
            "Notable Fixes",
            "Breaking Changes",
            "Upgrade Notes",
            "Deprecations"
    );

    public void validateOutput(Domain.ReleaseGist source, ReleaseResponseModels.ReleaseNotesResponse response) {
        if (source == null) throw new IllegalStateException("Source gist must not be null");
        if (response == null) throw new IllegalStateException("Model response must not be null");

        if (response.sections() == null || response.sections().isEmpty()) {
            throw new IllegalStateException("Response must contain sections");
        }

        // Allowed SHAs are each slice's commit short SHA, compared by exact string equality. A
        // full-length or differently cased SHA from the model is therefore rejected.
        Set<String> validShas = source.slices()
                .stream()
                .map(s -> s.commit().shortSha())
                .collect(Collectors.toCollection(HashSet::new));

        // Allowed issue keys are the keys of the gist's distinct issues, the same list the
        // renderer searches when it builds links.
        Set<String> validIssueKeys = source.distinctIssues()
                .stream()
                .map(Domain.IssueSummary::key)
                .collect(Collectors.toCollection(HashSet::new));

        for (ReleaseResponseModels.Section section : response.sections()) {
            validateSection(section, validShas, validIssueKeys);
        }
    }

    private void validateSection(ReleaseResponseModels.Section section,
                                 Set<String> validShas,
                                 Set<String> validIssueKeys) {
        if (section == null) throw new IllegalStateException("Section must not be null");
        if (!ALLOWED_SECTIONS.contains(section.name())) {
            log.error("Invalid section in output: {} from {}", section.name(), ALLOWED_SECTIONS);
            throw new IllegalStateException("Invalid section: " + section.name());
        }
        // An empty entries list passes validation; the renderer later skips that section.
        if (section.entries() == null) throw new IllegalStateException("Section entries must not be null");
        for (ReleaseResponseModels.Entry entry : section.entries()) {
            validateEntry(entry, validShas, validIssueKeys);
        }
    }

    private void validateEntry(ReleaseResponseModels.Entry entry,
                               Set<String> validShas,
                               Set<String> validIssueKeys) {
        if (entry == null) throw new IllegalStateException("Entry must not be null");
        if (isBlank(entry.title())) {
            throw new IllegalStateException("Entry title is required");
        }
        if (entry.title().length() > MAX_TITLE_LEN) {
            throw new IllegalStateException("Entry title too long: " + entry.title());
        }
        // A null or blank description is allowed; only a non-blank one is length-checked.
        if (!isBlank(entry.description()) && entry.description().length() > MAX_DESC_LEN) {
            throw new IllegalStateException("Entry description too long for: " + entry.title());
        }
        // A null relatedCommits or issueKeys list is treated as empty. Duplicates are each checked
        // and allowed when known.
        for (String sha : (entry.relatedCommits() == null ? List.<String>of() : entry.relatedCommits())) {
            if (!validShas.contains(sha)) {
                log.error("Unknown related commit in output: {} from {}", sha, validShas);
                throw new IllegalStateException("Unknown related commit in output: " + sha);
            }
        }

        for (String key : (entry.issueKeys() == null ? List.<String>of() : entry.issueKeys())) {
            if (!validIssueKeys.contains(key)) {
                log.error("Invalid issue key in output: {} from {}", key, validIssueKeys);
                throw new IllegalStateException("Invalid issue key in output: " + key);
            }
        }
    }

    private boolean isBlank(String value) {
        return value == null || value.isBlank();
    }
}
