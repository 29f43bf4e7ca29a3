/*
 * Turns a validated changelog response into a Markdown release block: a "## [version] - date"
 * heading, then one "###" heading per non-empty section with one bullet per entry. Issue keys on
 * each entry are looked up in the source gist and shown as Markdown links when a web URL is known,
 * otherwise as bare keys.
 */
package com.elvevik.plugins.changelog.ai.notes;

import com.elvevik.plugins.changelog.model.Domain;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class ChangelogMarkdownRenderer {

    public String render(
            ChangelogResponseModels.ChangelogResponse response,
            Domain.ReleaseGist source) {

        // A blank or missing version falls back to "Unreleased" and a blank date to "unknown", so
        // a response with neither renders the heading "## [Unreleased] - unknown".
        String version = isBlank(response.version())
                ? "Unreleased"
                : response.version().trim();

        String date = isBlank(response.date())
                ? "unknown"
                : response.date().trim();

        StringBuilder sb = new StringBuilder();
        sb.append("## [").append(version).append("] - ").append(date).append("\n\n");

        // Sections are written in the order the response lists them; sections() is dereferenced
        // without a null check, and the generator validates the response before rendering it.
        for (ChangelogResponseModels.Section section : response.sections()) {
            if (section.entries() == null || section.entries().isEmpty()) {
                continue;
            }

            sb.append("### ").append(section.name()).append("\n");

            for (ChangelogResponseModels.Entry entry : section.entries()) {
                sb.append("- `")
                        .append(entry.shortSha())
                        .append("` ")
                        .append(entry.summary().trim());

                // Keys keep their response order, and a key with no matching issue in the gist is
                // still shown, as plain text.
                List<String> linkedIssues = resolveIssueLinks(source, entry.issueKeys());
                if (!linkedIssues.isEmpty()) {
                    sb.append(" (")
                            .append(String.join(", ", linkedIssues))
                            .append(")");
                }

                sb.append("\n");
            }

            sb.append("\n");
        }

        // The trim drops the blank line left after the last section.
        return sb.toString().trim();
    }

    private List<String> resolveIssueLinks(Domain.ReleaseGist source, List<String> issueKeys) {
        List<String> resolved = new ArrayList<>();
        if (issueKeys == null) {
            return resolved;
        }

        for (String key : issueKeys) {
            source.distinctIssues().stream()
                    .filter(issue -> issue.key().equals(key))
                    .findFirst()
                    .ifPresentOrElse(
                            issue -> resolved.add(formatIssue(issue)),
                            () -> resolved.add(key)
                    );
        }

        return resolved;
    }

    private String formatIssue(Domain.IssueSummary issue) {
        return issue.webUrl() != null
                ? "[%s](%s)".formatted(issue.key(), issue.webUrl())
                : issue.key();
    }

    private boolean isBlank(String value) {
        return value == null || value.isBlank();
    }
}
