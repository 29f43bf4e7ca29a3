package com.elvevik.plugins.changelog.provider.impl;

import com.fasterxml.jackson.databind.JsonNode;
import com.elvevik.plugins.changelog.http.JsonResponse;
import com.elvevik.plugins.changelog.http.ProviderRestClient;
import com.elvevik.plugins.changelog.model.AuthTypes;
import com.elvevik.plugins.changelog.model.Domain;
import com.elvevik.plugins.changelog.model.ProviderTypes;
import com.elvevik.plugins.changelog.provider.SourceControlProvider;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.StreamSupport;

public final class GitHubSourceProvider implements SourceControlProvider {
    // GitHub's compare endpoint is capped at 250 commits. If the response hits that limit
    // we need to page through the commit list instead of trusting the compare response.
    private static final int COMPARE_COMMIT_LIMIT = 250;

    private final ProviderRestClient restClient;

    public GitHubSourceProvider(ProviderRestClient restClient) {
        this.restClient = restClient;
    }

    @Override
    public ProviderTypes.SourceSystem system() {
        return ProviderTypes.SourceSystem.GITHUB;
    }

    @Override
    public List<Domain.CommitRef> commitsBetweenTags(Domain.RepositoryRef repository,
                                                     Domain.TagRange tagRange,
                                                     AuthTypes.CredentialSpec credential) {
        Objects.requireNonNull(repository);
        Objects.requireNonNull(tagRange);
        Objects.requireNonNull(credential);

        // When commits is missing, is not an array, or holds 250 or more entries, the paged path
        // below is used. The compare response is passed along but not read there.
        JsonNode compareResponse = compare(repository, tagRange, credential);
        JsonNode commitsNode = compareResponse.path("commits");

        // If commits array is small (< 250), use compare response
        if (commitsNode.isArray() && commitsNode.size() < COMPARE_COMMIT_LIMIT) {
            // Keeps the order of the compare response.
            return StreamSupport.stream(commitsNode.spliterator(), false)
                    .map(this::toCommit)
                    .toList();
        }

        // Hitting the 250 limit - implement workaround
        return getCommitsBetweenTagsWithPagination(repository, tagRange, credential, compareResponse);
    }

    @Override
    public Optional<Domain.DiffSummary> diffForCommit(Domain.RepositoryRef repository,
                                                      String commitSha,
                                                      AuthTypes.CredentialSpec credential) {
        Objects.requireNonNull(repository);
        Objects.requireNonNull(commitSha);
        Objects.requireNonNull(credential);

        // The SHA goes into the path unencoded.
        URI uri = URI.create(repository.baseUri() + "/repos/%s/%s/commits/%s".formatted(
                repository.ownerOrWorkspace(),
                repository.projectOrRepo(),
                commitSha
        ));
        JsonResponse response = restClient.get(ProviderTypes.ProviderKind.GITHUB, credential, uri);
        // Always a present Optional. A response without a files array yields an all-zero summary,
        // not empty.
        return Optional.of(toDiffSummary(response.body()));
    }

    /**
     * Gets the diff summary between two tags from the compare response.
     *
     * @param repository the repository reference
     * @param tagRange the tag range to compare
     * @param credential the credential
     * @return diff summary if available
     */
    public Optional<Domain.DiffSummary> diffBetweenTags(Domain.RepositoryRef repository,
                                                        Domain.TagRange tagRange,
                                                        AuthTypes.CredentialSpec credential) {
        // Makes its own compare request, so calling this together with commitsBetweenTags fetches
        // the compare twice.
        JsonNode response = compare(repository, tagRange, credential);
        return Optional.of(toDiffSummary(response));
    }

    /**
     * Fetches all commits between two tags by using pagination when the compare API
     * hits its 250 commit limit.
     */
    private List<Domain.CommitRef> getCommitsBetweenTagsWithPagination(Domain.RepositoryRef repository,
                                                                        Domain.TagRange tagRange,
                                                                        AuthTypes.CredentialSpec credential,
                                                                        JsonNode compareResponse) {
        // First, let's get the base and head commit SHAs
        String fromSha = resolveTagSha(repository, tagRange.fromTag(), credential);
        // Each tag costs one request, plus one more when the tag is annotated.
        String toSha = resolveTagSha(repository, tagRange.toTag(), credential);

        // Now we need to get commits from fromSha to toSha, but we need to page through the commit list
        // The GitHub commits API doesn't allow filtering by range, so we use date-based filtering
        Instant fromDate = getCommitDate(repository, fromSha, credential);
        // Membership below is decided by committer date alone, not by ancestry between the two SHAs.
        Instant toDate = getCommitDate(repository, toSha, credential);

        // Instant.toString gives ISO-8601 UTC text ending in Z, which goes into the query
        // unencoded.
        URI uri = URI.create(repository.baseUri() + "/repos/%s/%s/commits?sha=%s&since=%s&until=%s&per_page=100".formatted(
                repository.ownerOrWorkspace(),
                repository.projectOrRepo(),
                toSha,
                fromDate.toString(),
                toDate.toString()
        ));

        GitHubPagedFetcher fetcher = new GitHubPagedFetcher(restClient);
        // Further pages come from Link headers, so per_page only sets the page size.
        List<JsonNode> allCommitsJson = fetcher.getAllPages(uri, credential);

        // The lower bound is exclusive and the upper inclusive, so the from-tag's commit is
        // dropped and the to-tag's is kept. A commit with no date becomes EPOCH and is always
        // dropped.
        // Filter to only include commits between our from and to boundaries
        List<Domain.CommitRef> allCommits = allCommitsJson.stream()
                .filter(c -> committerDate(c).compareTo(fromDate) > 0)  // After the from tag's commit date
                .filter(c -> committerDate(c).compareTo(toDate) <= 0)   // Before or equal to the to tag's commit date
                .map(this::toCommit)
                .toList();

        return allCommits;
    }

    /**
     * Resolves a tag name to its commit SHA.
     */
    private String resolveTagSha(Domain.RepositoryRef repository, String tagName,
                                 AuthTypes.CredentialSpec credential) {
        // Form encoding turns '/' into %2F, so a tag such as release/1.0 is requested as
        // release%2F1.0.
        URI uri = URI.create(repository.baseUri() + "/repos/%s/%s/git/ref/tags/%s".formatted(
                repository.ownerOrWorkspace(),
                repository.projectOrRepo(),
                urlEncode(tagName)
        ));
        JsonResponse response = restClient.get(ProviderTypes.ProviderKind.GITHUB, credential, uri);
        JsonNode node = response.body();

        // Tags can be either direct (type: "commit") or annotated (type: "tag")
        String objectType = node.path("object").path("type").asText();
        // Only one level is followed: for an annotated tag, the target SHA of the tag object is
        // returned as is.
        if ("tag".equals(objectType)) {
            // Annotated tag - need to fetch the tag object to get the commit
            String tagSha = node.path("object").path("sha").asText();
            URI tagUri = URI.create(repository.baseUri() + "/repos/%s/%s/git/tags/%s".formatted(
                    repository.ownerOrWorkspace(),
                    repository.projectOrRepo(),
                    tagSha
            ));
            JsonResponse tagResponse = restClient.get(ProviderTypes.ProviderKind.GITHUB, credential, tagUri);
            return tagResponse.body().path("object").path("sha").asText();
        } else {
            // Direct tag - points directly to commit
            return node.path("object").path("sha").asText();
        }
    }

    /**
     * Gets the commit date for a given SHA.
     */
    private Instant getCommitDate(Domain.RepositoryRef repository, String commitSha,
                                  AuthTypes.CredentialSpec credential) {
        URI uri = URI.create(repository.baseUri() + "/repos/%s/%s/commits/%s".formatted(
                repository.ownerOrWorkspace(),
                repository.projectOrRepo(),
                commitSha
        ));
        JsonResponse response = restClient.get(ProviderTypes.ProviderKind.GITHUB, credential, uri);
        JsonNode dateNode = response.body().path("commit").path("committer").path("date");
        // A missing, null or blank date gives EPOCH. Text that Instant.parse cannot read throws
        // DateTimeParseException.
        return dateNode.isMissingNode() || dateNode.isNull() || dateNode.asText().isBlank()
                ? Instant.EPOCH
                : Instant.parse(dateNode.asText());
    }

    private JsonNode compare(Domain.RepositoryRef repository, Domain.TagRange tagRange, AuthTypes.CredentialSpec credential) {
        Objects.requireNonNull(repository);
        Objects.requireNonNull(tagRange);
        Objects.requireNonNull(credential);

        // Tag names go in unencoded, with three dots between them. For example, v1.0 and v1.1 give
        // /compare/v1.0...v1.1.
        URI uri = URI.create(repository.baseUri() + "/repos/%s/%s/compare/%s...%s".formatted(
                repository.ownerOrWorkspace(),
                repository.projectOrRepo(),
                tagRange.fromTag(),
                tagRange.toTag()
        ));
        return restClient.get(ProviderTypes.ProviderKind.GITHUB, credential, uri).body();
    }

    private Domain.CommitRef toCommit(JsonNode node) {
        String sha = node.path("sha").asText();
        String message = node.path("commit").path("message").asText("");
        // The title is the first line of the message, and an empty message gives an empty title.
        String title = message.lines().findFirst().orElse(message);
        String htmlUrl = node.path("html_url").asText("");
        JsonNode dateNode = node.path("commit").path("author").path("date");
        Instant commitDate = dateNode.isMissingNode() || dateNode.isNull() || dateNode.asText().isBlank()
                ? Instant.EPOCH
                : Instant.parse(dateNode.asText());

        // The short form is the first 8 characters of the SHA. A SHA shorter than 8 characters,
        // including an empty one, is kept whole.
        return new Domain.CommitRef(
                sha,
                sha.length() >= 8 ? sha.substring(0, 8) : sha,
                title,
                message,
                node.path("commit").path("author").path("name").asText(""),
                node.path("commit").path("author").path("email").asText(""),
                commitDate,
                htmlUrl.isBlank() ? URI.create("https://github.com") : URI.create(htmlUrl)
        );
    }

    private Domain.DiffSummary toDiffSummary(JsonNode json) {
        JsonNode filesNode = json.path("files");
        // Covers responses that lack a files list.
        if (!filesNode.isArray()) {
            // Return a minimal diff summary if structure is unexpected
            return new Domain.DiffSummary(0, 0, 0, Optional.empty());
        }

        int filesChanged = 0;
        int added = 0;
        int removed = 0;
        StringBuilder patchBuilder = new StringBuilder();

        for (JsonNode file : filesNode) {
            filesChanged++;
            // Files are counted and their lines summed even when they carry no patch. Missing
            // counts add 0.
            added += file.path("additions").asInt(0);
            removed += file.path("deletions").asInt(0);
            String filename = file.path("filename").asText("");
            String patch = file.path("patch").asText("");
            // Each file with a patch adds "file: <name>" on its own line, then the patch and a
            // blank line. The name line is left out when the filename is blank.
            if (!patch.isBlank()) {
                if (!filename.isBlank()) {
                    patchBuilder.append("file: ").append(filename).append('\n');
                }
                patchBuilder.append(patch).append("\n\n");
            }
        }

        return new Domain.DiffSummary(
                filesChanged,
                added,
                removed,
                patchBuilder.isEmpty() ? Optional.empty() : Optional.of(patchBuilder.toString())
        );
    }

    private Instant committerDate(JsonNode node) {
        JsonNode dateNode = node.path("commit").path("committer").path("date");
        return dateNode.isMissingNode() || dateNode.isNull() || dateNode.asText().isBlank()
                ? Instant.EPOCH
                : Instant.parse(dateNode.asText());
    }

    /**
     * URL-encodes a string component.
     */
    private String urlEncode(String value) {
        // Form encoding, so spaces become '+' rather than %20.
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }
}
