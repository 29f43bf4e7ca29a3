package com.elvevik.plugins.changelog.provider.impl;

import com.fasterxml.jackson.databind.JsonNode;
import com.elvevik.plugins.changelog.http.ProviderRestClient;
import com.elvevik.plugins.changelog.model.AuthTypes;
import com.elvevik.plugins.changelog.model.Domain;
import com.elvevik.plugins.changelog.model.ProviderTypes;
import com.elvevik.plugins.changelog.provider.SourceControlProvider;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.StreamSupport;

/**
 * Commits and diffs from the GitLab v4 API: the repository compare between two tags, and each
 * commit's diff read page by page.
 */
public final class GitLabSourceProvider implements SourceControlProvider {
    private static final int PER_PAGE = 100;

    private final ProviderRestClient restClient;

    public GitLabSourceProvider(ProviderRestClient restClient) {
        this.restClient = restClient;
    }

    @Override
    public ProviderTypes.SourceSystem system() {
        return ProviderTypes.SourceSystem.GITLAB;
    }

    @Override
    public List<Domain.CommitRef> commitsBetweenTags(Domain.RepositoryRef repository,
                                                     Domain.TagRange tagRange,
                                                     AuthTypes.CredentialSpec credential) {
        Objects.requireNonNull(repository);
        Objects.requireNonNull(tagRange);
        Objects.requireNonNull(credential);

        URI uri = URI.create("%s/projects/%s/repository/compare?from=%s&to=%s".formatted(
                repository.baseUri(),
                encodedProject(repository),
                urlEncode(tagRange.fromTag()),
                urlEncode(tagRange.toTag())
        ));
        JsonNode commits = restClient.get(ProviderTypes.ProviderKind.GITLAB, credential, uri).body().path("commits");
        return StreamSupport.stream(commits.spliterator(), false)
                .map(node -> toCommit(node, repository.baseUri()))
                .toList();
    }

    @Override
    public Optional<Domain.DiffSummary> diffForCommit(Domain.RepositoryRef repository,
                                                      String commitSha,
                                                      AuthTypes.CredentialSpec credential) {
        Objects.requireNonNull(repository);
        Objects.requireNonNull(commitSha);
        Objects.requireNonNull(credential);

        URI uri = URI.create("%s/projects/%s/repository/commits/%s/diff".formatted(
                repository.baseUri(),
                encodedProject(repository),
                urlEncode(commitSha)
        ));
        List<JsonNode> files = new GitLabPagedFetcher(restClient).getAllPages(uri, credential, PER_PAGE);

        int added = 0;
        int removed = 0;
        StringBuilder patchBuilder = new StringBuilder();
        for (JsonNode file : files) {
            String diff = file.path("diff").asText("");
            for (String line : diff.split("\n")) {
                if (line.startsWith("+") && !line.startsWith("+++")) {
                    added++;
                } else if (line.startsWith("-") && !line.startsWith("---")) {
                    removed++;
                }
            }
            if (!diff.isBlank()) {
                patchBuilder.append("file: ").append(file.path("new_path").asText("")).append('\n')
                        .append(diff).append("\n\n");
            }
        }
        return Optional.of(new Domain.DiffSummary(
                files.size(),
                added,
                removed,
                patchBuilder.isEmpty() ? Optional.empty() : Optional.of(patchBuilder.toString())
        ));
    }

    private Domain.CommitRef toCommit(JsonNode node, URI baseUri) {
        String sha = node.path("id").asText();
        String message = node.path("message").asText("");
        String title = node.path("title").asText(message.lines().findFirst().orElse(message));
        String date = node.path("authored_date").asText("");
        String webUrl = node.path("web_url").asText("");
        return new Domain.CommitRef(
                sha,
                node.path("short_id").asText(sha.length() >= 8 ? sha.substring(0, 8) : sha),
                title,
                message,
                node.path("author_name").asText(""),
                node.path("author_email").asText(""),
                date.isBlank() ? Instant.EPOCH : OffsetDateTime.parse(date).toInstant(),
                webUrl.isBlank() ? baseUri : URI.create(webUrl)
        );
    }

    /**
     * The namespace and the project joined with '/', encoded as one path segment.
     */
    private String encodedProject(Domain.RepositoryRef repository) {
        String path = repository.namespace()
                .map(namespace -> namespace + "/" + repository.projectOrRepo())
                .orElse(repository.projectOrRepo());
        return GitLabPagination.encodeProjectIdOrPath(path);
    }

    private String urlEncode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }
}
