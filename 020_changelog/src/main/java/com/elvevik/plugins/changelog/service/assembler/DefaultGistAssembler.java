/*
 * Builds a release gist by gathering the issues from all commit slices, keeping one issue per
 * system and key pair, and sorting them by key before wrapping them with the repository, tag range
 * and original slices.
 */
package com.elvevik.plugins.changelog.service.assembler;

import com.elvevik.plugins.changelog.model.Domain;

import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

public final class DefaultGistAssembler implements GistAssembler {
    @Override
    public Domain.ReleaseGist assemble(Domain.RepositoryRef repository, Domain.TagRange range,
            List<Domain.CommitIssueSlice> slices) {
        // When two slices share an issue, such as jira:ABC-1 in both, the merge function keeps the
        // one met first in slice order.
        var distinctIssues = slices.stream()
                .flatMap(slice -> slice.issues().stream())
                .collect(Collectors.toMap(
                        issue -> issue.system() + ":" + issue.key(),
                        issue -> issue,
                        (left, ignored) -> left))
                .values().stream()
                .sorted(Comparator.comparing(Domain.IssueSummary::key))
                .toList();
        return new Domain.ReleaseGist(repository, range, slices, distinctIssues);
    }
}
