package com.elvevik.plugins.changelog.ai;

import com.elvevik.plugins.changelog.model.Domain;

import java.text.Normalizer;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

@Component
public class GitReleaseValidator {

    private static final int MAX_COMMITS = 500;
    private static final int MAX_TITLE_LEN = 300;
    private static final int MAX_AUTHOR_LEN = 120;
    private static final int MAX_ISSUE_KEY_LEN = 60;
    private static final int MAX_ISSUE_TITLE_LEN = 300;
    private static final int MAX_PATCH_LEN = 4000;

    private static final Pattern CONTROL_CHARS =
            Pattern.compile("[\\p{Cntrl}&&[^\r\n\t]]");

    public Domain.ReleaseGist sanitise(Domain.ReleaseGist gist) {
        if (gist == null) {
            throw new AIResponseValidationException("ReleaseGist must not be null");
        }

        if (gist.slices() == null || gist.slices().isEmpty()) {
            throw new AIResponseValidationException("ReleaseGist must contain at least one slice");
        }

        if (gist.slices().size() > MAX_COMMITS) {
            throw new AIResponseValidationException("Too many commits");
        }

        List<Domain.CommitIssueSlice> safeSlices = gist.slices().stream()
                .map(this::sanitiseSlice)
                .toList();

        List<Domain.IssueSummary> safeDistinctIssues = gist.distinctIssues() == null
                ? List.of()
                : gist.distinctIssues().stream().map(this::sanitiseIssue).toList();

        return new Domain.ReleaseGist(
                gist.repository(),
                gist.range(),
                safeSlices,
                safeDistinctIssues
        );
    }

    private Domain.CommitIssueSlice sanitiseSlice(Domain.CommitIssueSlice slice) {
        Domain.CommitRef commit = sanitiseCommit(slice.commit());

        List<Domain.IssueSummary> issues = slice.issues() == null
                ? List.of()
                : slice.issues().stream().map(this::sanitiseIssue).toList();

        Optional<Domain.DiffSummary> diff = slice.diffSummary()
                .map(this::sanitiseDiff);

        return new Domain.CommitIssueSlice(commit, issues, diff);
    }

    private Domain.CommitRef sanitiseCommit(Domain.CommitRef commit) {
        return new Domain.CommitRef(
                sanitiseText(commit.sha(), 64),
                sanitiseText(commit.shortSha(), 16),
                sanitiseText(commit.title(), MAX_TITLE_LEN),
                sanitiseText(commit.message(), 10_000),
                sanitiseText(commit.authorName(), MAX_AUTHOR_LEN),
                sanitiseText(commit.authorEmail(), 320),
                commit.authoredAt(),
                commit.webUrl()
        );
    }

    private Domain.IssueSummary sanitiseIssue(Domain.IssueSummary issue) {
        return new Domain.IssueSummary(
                issue.system(),
                sanitiseText(issue.key(), MAX_ISSUE_KEY_LEN),
                sanitiseText(issue.title(), MAX_ISSUE_TITLE_LEN),
                sanitiseText(issue.description(), 4000),
                sanitiseText(issue.status(), 100),
                issue.type().map(v -> sanitiseText(v, 100)),
                issue.assignee().map(v -> sanitiseText(v, MAX_AUTHOR_LEN)),
                issue.webUrl(),
                issue.attributes() == null
                        ? Map.of()
                        : issue.attributes().entrySet().stream().collect(Collectors.toMap(
                        e -> sanitiseText(e.getKey(), 100),
                        e -> sanitiseText(e.getValue(), 500),
                        (a, s) -> a,
                        LinkedHashMap::new
                ))
        );
    }

    private Domain.DiffSummary sanitiseDiff(Domain.DiffSummary diff) {
        return new Domain.DiffSummary(
                Math.max(0, diff.filesChanged()),
                Math.max(0, diff.linesAdded()),
                Math.max(0, diff.linesRemoved()),
                diff.rawPatch().map(this::sanitisePatch)
        );
    }

    private String sanitisePatch(String patch) {
        String safe = sanitiseText(patch, MAX_PATCH_LEN);
        return isBlank(safe) ? null : safe;
    }

    private String sanitiseText(String input, int maxLen) {
        if (input == null) {
            return null;
        }

        String safe = input;

        safe = Normalizer.normalize(safe, Normalizer.Form.NFKC);
        safe = safe.replace("\u0000", "");
        safe = safe.replace("\r\n", "\n").replace('\r', '\n');

        safe = CONTROL_CHARS.matcher(safe).replaceAll("");

        safe = safe.strip();

        if (safe.length() > maxLen) {
            safe = safe.substring(0, maxLen);
        }

        return safe;
    }

    private boolean isBlank(String value) {
        return value == null || value.isBlank();
    }
}
