/*
 * Checks a parsed AI changelog response against the release gist it was produced from, throwing
 * AIResponseValidationException at the first rule broken. Sections must use one of four fixed
 * names. Every entry must name a known commit short SHA, appear once, carry a non-blank summary of
 * at most 500 characters, and cite only issues attached to that commit's slice. Finally, every
 * commit in the gist must be covered.
 */
package com.elvevik.plugins.changelog.ai.notes;

import com.elvevik.plugins.changelog.ai.AIResponseValidationException;
import com.elvevik.plugins.changelog.model.Domain;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

@Component
public class ChangelogResponseAIValidator {

    private static final int MAX_SUMMARY_LEN = 500;
    private static final Set<String> ALLOWED_SECTIONS = Set.of("Added", "Fixed", "Changed", "Removed");

    public void validateOutput(Domain.ReleaseGist source, ChangelogResponseModels.ChangelogResponse response) {
        if (source == null) {
            throw new AIResponseValidationException("Source gist must not be null");
        }
        if (response == null) {
            throw new AIResponseValidationException("Model response must not be null");
        }

        // An empty section list is rejected, but a listed section with an empty entries list
        // passes here; the renderer skips such sections.
        if (response.sections() == null || response.sections().isEmpty()) {
            throw new AIResponseValidationException("Response must contain sections");
        }

        // Holds the short SHAs of all slices in slice order. seenShas collects the SHAs found in
        // entries and is shared across all sections, so a SHA repeated in two sections counts as a
        // duplicate.
        Set<String> expectedShas = source.slices().stream()
                .map(slice -> slice.commit().shortSha())
                .collect(Collectors.toCollection(LinkedHashSet::new));

        Set<String> seenShas = new LinkedHashSet<>();

        for (ChangelogResponseModels.Section section : response.sections()) {
            validateSection(source, section, expectedShas, seenShas);
        }

        // Unknown SHAs were already rejected entry by entry, so any difference here can only be
        // commits absent from the output. For gist SHAs a, b, c and output a, c, the message lists
        // [b].
        if (!seenShas.equals(expectedShas)) {
            Set<String> missing = new LinkedHashSet<>(expectedShas);
            missing.removeAll(seenShas);
            if (!missing.isEmpty()) {
                throw new AIResponseValidationException("Missing commits in output: " + missing);
            }
        }
    }

    private void validateSection(Domain.ReleaseGist source,
                                 ChangelogResponseModels.Section section,
                                 Set<String> expectedShas,
                                 Set<String> seenShas) {
        if (section == null) {
            throw new AIResponseValidationException("Section must not be null");
        }
        if (!ALLOWED_SECTIONS.contains(section.name())) {
            throw new AIResponseValidationException("Invalid section: " + section.name());
        }
        if (section.entries() == null) {
            throw new AIResponseValidationException("Section entries must not be null");
        }

        for (ChangelogResponseModels.Entry entry : section.entries()) {
            validateEntry(source, entry, expectedShas, seenShas);
        }
    }

    private void validateEntry(Domain.ReleaseGist source,
                               ChangelogResponseModels.Entry entry,
                               Set<String> expectedShas,
                               Set<String> seenShas) {
        if (entry == null) {
            throw new AIResponseValidationException("Entry must not be null");
        }
        if (isBlank(entry.shortSha())) {
            throw new AIResponseValidationException("Entry shortSha is required");
        }
        if (!expectedShas.contains(entry.shortSha())) {
            throw new AIResponseValidationException("Unknown shortSha in output: " + entry.shortSha());
        }
        // add returns false for a SHA already seen, which makes this the exactly-once check.
        if (!seenShas.add(entry.shortSha())) {
            throw new AIResponseValidationException("Duplicate shortSha in output: " + entry.shortSha());
        }
        if (isBlank(entry.summary())) {
            throw new AIResponseValidationException("Entry summary is required");
        }
        // Length is measured before the renderer trims, so surrounding whitespace counts toward
        // the 500 limit.
        if (entry.summary().length() > MAX_SUMMARY_LEN) {
            throw new AIResponseValidationException("Entry summary too long for " + entry.shortSha());
        }

        // The first slice with this SHA supplies the allowed issue keys. Given the expectedShas
        // check above, such a slice always exists.
        var slice = source.slices().stream()
                .filter(s -> s.commit().shortSha().equals(entry.shortSha()))
                .findFirst()
                .orElseThrow(() -> new AIResponseValidationException("No source slice for " + entry.shortSha()));

        Set<String> validIssueKeys = slice.issues().stream()
                .map(issue -> issue.key())
                .collect(Collectors.toSet());

        // A null issueKeys is treated as none. Keys from another commit's slice are refused even
        // if they exist elsewhere in the gist.
        for (String key : entry.issueKeys() == null ? List.<String>of() : entry.issueKeys()) {
            if (!validIssueKeys.contains(key)) {
                throw new AIResponseValidationException(
                        "Invalid issue key for commit %s: %s".formatted(entry.shortSha(), key)
                );
            }
        }
    }

    private boolean isBlank(String value) {
        return value == null || value.isBlank();
    }
}
