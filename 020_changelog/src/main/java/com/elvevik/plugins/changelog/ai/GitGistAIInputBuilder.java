/*
 * Turns a Domain.ReleaseGist into a Jackson JSON tree with four top-level sections: repository,
 * range, commits and distinctIssues. build writes the repository and range objects, then hands
 * each slice to buildCommit and each distinct issue to buildIssue. buildCommit also calls
 * buildIssue for a commit's own issues, so an issue has the same shape in both places. Only a
 * subset of domain fields is copied: for example, commit message, author email and issue
 * description are left out.
 */
package com.elvevik.plugins.changelog.ai;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.elvevik.plugins.changelog.model.Domain;

import org.springframework.stereotype.Component;

@Component
public class GitGistAIInputBuilder {

    private final ObjectMapper objectMapper;

    public GitGistAIInputBuilder(ObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
    }

    public JsonNode build(Domain.ReleaseGist gist) {

        ObjectNode root = objectMapper.createObjectNode();

        ObjectNode repository = root.putObject("repository");
        repository.put("system", gist.repository().system().name());
        repository.put("ownerOrWorkspace", gist.repository().ownerOrWorkspace());
        repository.put("projectOrRepo", gist.repository().projectOrRepo());
        // An absent namespace becomes an explicit JSON null, so the key is still present.
        repository.put("namespace", gist.repository().namespace().orElse(null));
        // baseUri must be non-null, because toString is called on it directly.
        repository.put("baseUri", gist.repository().baseUri().toString());

        ObjectNode range = root.putObject("range");
        range.put("fromTag", gist.range().fromTag());
        range.put("toTag", gist.range().toTag());

        ArrayNode commits = root.putArray("commits");
        // Commits are written in the gist's slice order.
        for (Domain.CommitIssueSlice slice : gist.slices()) {
            commits.add(buildCommit(slice));
        }

        ArrayNode distinctIssues = root.putArray("distinctIssues");
        for (Domain.IssueSummary issue : gist.distinctIssues()) {
            distinctIssues.add(buildIssue(issue));
        }

        return root;
    }

    private ObjectNode buildCommit(Domain.CommitIssueSlice slice) {
        ObjectNode node = objectMapper.createObjectNode();

        node.put("sha", slice.commit().sha());
        node.put("shortSha", slice.commit().shortSha());
        node.put("title", slice.commit().title());
        node.put("authorName", slice.commit().authorName());

        ArrayNode issues = node.putArray("issues");
        for (Domain.IssueSummary issue : slice.issues()) {
            issues.add(buildIssue(issue));
        }

        // Every commit node has a diff key. It holds null when there is no summary, so consumers
        // always see the same shape.
        slice.diffSummary().ifPresentOrElse(
                diff -> {
                    ObjectNode diffNode = node.putObject("diff");
                    diffNode.put("filesChanged", diff.filesChanged());
                    diffNode.put("linesAdded", diff.linesAdded());
                    diffNode.put("linesRemoved", diff.linesRemoved());
                    // A missing raw patch becomes JSON null, while the three counts are still
                    // written.
                    diffNode.put("rawPatch", diff.rawPatch().orElse(null));
                },
                () -> node.putNull("diff")
        );

        return node;
    }

    private ObjectNode buildIssue(Domain.IssueSummary issue) {
        ObjectNode node = objectMapper.createObjectNode();
        node.put("system", issue.system().name());
        node.put("key", issue.key());
        node.put("title", issue.title());
        // webUrl must be non-null, because toString is called on it directly.
        node.put("webUrl", issue.webUrl().toString());
        return node;
    }
}
