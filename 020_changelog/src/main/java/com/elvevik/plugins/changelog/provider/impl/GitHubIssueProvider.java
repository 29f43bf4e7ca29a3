/*
 * Fetches GitHub issues with one GET per ticket and maps each JSON reply to an IssueSummary.
 * fetchIssues strips a leading '#' from each ticket key and passes the number to fetchOne, which
 * builds a repos/owner/repo/issues/number URI under the project's base URI. Results come back in
 * ticket order. The ticket extractor passed to the constructor replaces the interface's default
 * RegexTicketExtractor.
 */
package com.elvevik.plugins.changelog.provider.impl;

import com.fasterxml.jackson.databind.JsonNode;
import com.elvevik.plugins.changelog.http.JsonResponse;
import com.elvevik.plugins.changelog.http.ProviderRestClient;
import com.elvevik.plugins.changelog.model.AuthTypes;
import com.elvevik.plugins.changelog.model.Domain;
import com.elvevik.plugins.changelog.model.ProviderTypes;
import com.elvevik.plugins.changelog.provider.IssueTrackerProvider;
import com.elvevik.plugins.changelog.ticket.extractor.TicketExtractor;

import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

public final class GitHubIssueProvider implements IssueTrackerProvider {
    private final ProviderRestClient restClient;
    private final TicketExtractor ticketExtractor;

    public GitHubIssueProvider(ProviderRestClient restClient, TicketExtractor ticketExtractor) {
        this.restClient = restClient;
        this.ticketExtractor = ticketExtractor;
    }

    @Override
    public ProviderTypes.IssueSystem system() {
        return ProviderTypes.IssueSystem.GITHUB;
    }

    @Override
    public List<Domain.IssueSummary> fetchIssues(Domain.IssueProjectRef project,
                                                 List<Domain.TicketRef> tickets,
                                                 AuthTypes.CredentialSpec credential) {
        Objects.requireNonNull(project);
        Objects.requireNonNull(tickets);
        Objects.requireNonNull(credential);

        // The owner must come from the project's namespace; a project without one fails here,
        // before any request is sent.
        String owner = project.namespace()
                .orElseThrow(() -> new IllegalArgumentException("GitHub issue project needs namespace/owner"));

        // Requests run one after another; an empty ticket list gives an empty result with no
        // calls, and an exception from any request ends the whole batch.
        return tickets.stream()
                .map(ticket -> normaliseIssueNumber(ticket.key()))
                .map(issueNumber -> fetchOne(project.baseUri(), owner, project.projectKeyOrRepo(), issueNumber, credential))
                .toList();
    }

    @Override
    public TicketExtractor getTicketExtractor() {
        return ticketExtractor;
    }

    private Domain.IssueSummary fetchOne(URI baseUri, String owner, String repo, String issueNumber,
                                         AuthTypes.CredentialSpec credential) {
        URI uri = URI.create(baseUri + "/repos/%s/%s/issues/%s".formatted(owner, repo, issueNumber));
        JsonResponse response = restClient.get(ProviderTypes.ProviderKind.GITHUB, credential, uri);
        JsonNode json = response.body();
        String assignee = textOrNull(json.path("assignee").path("login"));
        // A missing or blank html_url falls back to the bare github.com URI below.
        String htmlUrl = json.path("html_url").asText("");

        // The key takes the returned number and falls back to the stripped input, so "#42" becomes
        // "#42" again; the type is "pull-request" whenever a non-blank pull_request node is
        // present.
        return new Domain.IssueSummary(
                ProviderTypes.IssueSystem.GITHUB,
                "#" + json.path("number").asText(issueNumber),
                json.path("title").asText(""),
                json.path("body").asText(""),
                json.path("state").asText(""),
                Optional.ofNullable(textOrNull(json.path("pull_request")) == null ? "issue" : "pull-request"),
                Optional.ofNullable(assignee),
                htmlUrl.isBlank() ? URI.create("https://github.com") : URI.create(htmlUrl),
                Map.of(
                        "number", json.path("number").asText(""),
                        "state_reason", json.path("state_reason").asText("")
                )
        );
    }

    /**
     * Only one leading '#' is removed; any other key, such as "GH-7", goes into the URI path
     * unchanged and unencoded.
     */
    private String normaliseIssueNumber(String key) {
        return key.startsWith("#") ? key.substring(1) : key;
    }

    /**
     * Returns null for missing, JSON null or blank nodes; scalars give their text, while objects
     * and arrays give their JSON form, so any present pull_request object counts as set.
     */
    private String textOrNull(JsonNode node) {
        if (node != null && !node.isMissingNode() && !node.isNull()) {
            String text = node.isValueNode() ? node.asText("") : node.toString();
            return text.isBlank() ? null : text;
        }
        return null;
    }
}
