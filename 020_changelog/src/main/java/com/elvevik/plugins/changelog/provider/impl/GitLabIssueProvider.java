/*
 * Fetches GitLab issues with one GET per ticket and maps each reply to an IssueSummary.
 * fetchIssues builds and encodes the project path once through
 * GitLabPagination.encodeProjectIdOrPath. For each ticket it then strips a leading '#' to get the
 * IID and calls fetchOne, which URL-encodes the IID, requests projects/{path}/issues/{iid} and
 * reads title, description, state, assignee and a few raw attributes. Results keep ticket order.
 * The injected extractor replaces the interface's default.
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
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

public final class GitLabIssueProvider implements IssueTrackerProvider {
    private final ProviderRestClient restClient;
    private final TicketExtractor ticketExtractor;

    public GitLabIssueProvider(ProviderRestClient restClient, TicketExtractor ticketExtractor) {
        this.restClient = restClient;
        this.ticketExtractor = ticketExtractor;
    }

    @Override
    public ProviderTypes.IssueSystem system() {
        return ProviderTypes.IssueSystem.GITLAB;
    }

    @Override
    public List<Domain.IssueSummary> fetchIssues(Domain.IssueProjectRef project,
                                                 List<Domain.TicketRef> tickets,
                                                 AuthTypes.CredentialSpec credential) {
        Objects.requireNonNull(project);
        Objects.requireNonNull(tickets);
        Objects.requireNonNull(credential);

        // The project is encoded before the stream starts, so an invalid project fails even when
        // the ticket list is empty.
        String projectPath = encodedProject(project);
        return tickets.stream()
                .map(ticket -> extractIssueIid(ticket.key()))
                .map(iid -> fetchOne(project.baseUri(), projectPath, iid, credential))
                .toList();
    }

    @Override
    public TicketExtractor getTicketExtractor() {
        return ticketExtractor;
    }

    private Domain.IssueSummary fetchOne(URI baseUri, String projectPath, String issueIid,
                                         AuthTypes.CredentialSpec credential) {
        // Catches keys that strip to nothing; for example "#" becomes "" and is rejected here,
        // before any request.
        if (issueIid == null || issueIid.isBlank()) {
            throw new IllegalArgumentException("Issue IID cannot be null or blank");
        }

        // Encoding keeps the IID a single path segment, so "a/b" is sent as "a%2Fb".
        String encodedIssueIid = URLEncoder.encode(issueIid, StandardCharsets.UTF_8);
        URI uri = URI.create("%s/projects/%s/issues/%s".formatted(baseUri, projectPath, encodedIssueIid));

        JsonResponse response = restClient.get(ProviderTypes.ProviderKind.GITLAB, credential, uri);
        JsonNode json = response.body();

        String assignee = null;
        JsonNode assigneeNode = json.path("assignee");
        // A missing or null assignee, or a blank username, leaves the assignee empty in the
        // summary.
        if (!assigneeNode.isMissingNode() && !assigneeNode.isNull()) {
            assignee = assigneeNode.path("username").asText(null);
            if (assignee != null && assignee.isBlank()) {
                assignee = null;
            }
        }

        String htmlUrl = json.path("web_url").asText("");
        String state = json.path("state").asText("");
        String title = json.path("title").asText("");
        String description = json.path("description").asText("");
        // Every GitLab result is typed "issue"; there is no pull-request check as in the GitHub
        // provider.
        Optional<String> type = Optional.of("issue");

        // Map.of rejects null values, so every entry uses a non-null default; confidential becomes
        // "false" when absent, and labels hold the raw JSON text of the node.
        Map<String, String> attributes = Map.of(
                "iid", json.path("iid").asText(""),
                "state", state,
                "labels", json.path("labels").toString(),
                "confidential", String.valueOf(json.path("confidential").asBoolean(false)),
                "milestone_id", json.path("milestone").path("id").asText("")
        );

        // The key takes the returned iid and falls back to the requested one; a blank web_url
        // becomes the bare gitlab.com URI.
        return new Domain.IssueSummary(
                ProviderTypes.IssueSystem.GITLAB,
                "#" + json.path("iid").asText(issueIid),
                title,
                description,
                state,
                type,
                Optional.ofNullable(assignee),
                htmlUrl.isBlank() ? URI.create("https://gitlab.com") : URI.create(htmlUrl),
                attributes
        );
    }

    /**
     * A null key is rejected here with an IllegalArgumentException, not a NullPointerException
     * from startsWith.
     */
    private String extractIssueIid(String key) {
        if (key == null) {
            throw new IllegalArgumentException("Ticket key cannot be null");
        }
        return key.startsWith("#") ? key.substring(1) : key;
    }

    private String encodedProject(Domain.IssueProjectRef project) {
        Objects.requireNonNull(project);

        String projectId = project.projectKeyOrRepo();
        if (projectId == null || projectId.isBlank()) {
            throw new IllegalArgumentException("GitLab issue project needs a valid project ID or path");
        }

        // With namespace "group" and project "app", the path is "group/app"; without a namespace,
        // the project value is used on its own.
        String projectPath = project.namespace()
                .map(namespace -> namespace + "/" + projectId)
                .orElse(projectId);

        return GitLabPagination.encodeProjectIdOrPath(projectPath);
    }
}
