/*
 * Turns a parsed AI release-notes response into one Markdown string. The string starts with a
 * level-one heading holding the version and date, then the optional summary, then a level-two
 * heading per non-empty section with one bullet per entry. Issue keys on an entry are looked up in
 * the source gist and shown as Markdown links when the issue has a web URL, otherwise as bare
 * keys. Commit SHAs are appended as plain text.
 */
package com.elvevik.plugins.changelog.ai.release;

import com.elvevik.plugins.changelog.model.Domain;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class ReleaseMarkdownRenderer {

    public String render(ReleaseResponseModels.ReleaseNotesResponse response, Domain.ReleaseGist source) {
        // A null or blank version or date falls back to "Unreleased" or "unknown", the same
        // defaults the developer prompt asks the model to use. A version of "  1.4.0 " renders as
        // "1.4.0".
        String version = isBlank(response.version()) ? "Unreleased" : response.version().trim();
        String date = isBlank(response.date()) ? "unknown" : response.date().trim();

        StringBuilder sb = new StringBuilder();
        sb.append("# Release Notes for ").append(version).append(" - ").append(date).append("\n\n");

        if (!isBlank(response.summary())) {
            sb.append(response.summary().trim()).append("\n\n");
        }

        // Sections are iterated without a null check. In the generator flow,
        // ReleaseResponseAIValidator has already rejected a null or empty section list before this
        // runs.
        for (ReleaseResponseModels.Section section : response.sections()) {
            // A section with no entries is dropped entirely, so no bare heading appears.
            if (section.entries() == null || section.entries().isEmpty()) continue;
            sb.append("## ").append(section.name()).append("\n");
            for (ReleaseResponseModels.Entry entry : section.entries()) {
                // The title is trimmed without a null check; validation has already required a
                // non-blank title.
                sb.append("- ").append(entry.title().trim());
                if (!isBlank(entry.description())) {
                    sb.append(": ").append(entry.description().trim());
                }

                // Link referenced issues
                List<String> linkedIssues = resolveIssueLinks(source, entry.issueKeys());
                if (!linkedIssues.isEmpty()) {
                    sb.append(" (").append(String.join(", ", linkedIssues)).append(")");
                }

                if (entry.relatedCommits() != null && !entry.relatedCommits().isEmpty()) {
                    sb.append(" \u2014 ");
                    sb.append("commits: ").append(String.join(", ", entry.relatedCommits()));
                }
                sb.append("\n");
            }
            sb.append("\n");
        }

       // The trim removes the trailing blank line left after the last section.
       return sb.toString().trim();
    }

    /**
     * Keeps the order and any duplicates of issueKeys. A key with no matching issue in the gist is
     * kept as plain text rather than dropped. Each key is found by a linear scan of
     * distinctIssues, and the first match wins.
     */
    private List<String> resolveIssueLinks(Domain.ReleaseGist source, List<String> issueKeys) {
        List<String> resolved = new ArrayList<>();
        if (issueKeys == null) return resolved;
        for (String key : issueKeys) {
            source.distinctIssues().stream()
                    .filter(issue -> issue.key().equals(key))
                    .findFirst()
                    .ifPresentOrElse(issue -> resolved.add(formatIssue(issue)), () -> resolved.add(key));
        }
        return resolved;
    }

    private String formatIssue(Domain.IssueSummary issue) {
        // With a URL, the key becomes the link text and the URL the target, giving "[KEY](url)".
        // Without one, only the key is returned.
        return issue.webUrl() != null ? "[%s](%s)".formatted(issue.key(), issue.webUrl()) : issue.key();
    }

    private boolean isBlank(String value) {
        return value == null || value.isBlank();
    }
}
