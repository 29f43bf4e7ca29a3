package com.elvevik.plugins.changelog.provider.impl;

import com.fasterxml.jackson.databind.JsonNode;
import com.elvevik.plugins.changelog.http.JsonResponse;
import com.elvevik.plugins.changelog.http.ProviderRestClient;
import com.elvevik.plugins.changelog.model.AuthTypes;
import com.elvevik.plugins.changelog.model.ProviderTypes;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/**
 * Utility class for fetching paginated data from GitLab API.
 * <p>
 * GitLab supports pagination via query parameters:
 * - page: current page number (1-indexed)
 * - per_page: items per page (max varies by endpoint)
 * <p>
 * Example: {@code https://gitlab.com/api/v4/projects/123/repository/commits?page=2&per_page=100}
 */
public final class GitLabPagedFetcher {
    private final ProviderRestClient restClient;

    public GitLabPagedFetcher(ProviderRestClient restClient) {
        this.restClient = restClient;
    }

    /**
     * Fetches all pages of results from a GitLab API endpoint.
     *
     * @param baseUri the base URI without pagination parameters
     * @param credential the credential to use for authentication
     * @param perPage items per page
     * @return list of all JSON nodes from all pages
     */
    public List<JsonNode> getAllPages(URI baseUri, AuthTypes.CredentialSpec credential, int perPage) {
        ArrayList<JsonNode> results = new ArrayList<>();
        int page = 1;

        // There is no page limit. The loop stops on a short page, an empty page or a non-array
        // body, and a non-array body is dropped without error. For example, with 250 items and
        // perPage 100 it stops after 3 requests. With 200 items, a 4th request returns empty. If
        // perPage is zero or less, no page counts as short, so only an empty or non-array body
        // ends the loop.
        while (true) {
            URI pagedUri = GitLabPagination.withPage(baseUri, page, perPage);
            JsonResponse response = restClient.get(ProviderTypes.ProviderKind.GITLAB, credential, pagedUri);
            JsonNode body = response.body();

            if (body.isArray() && !body.isEmpty()) {
                body.forEach(results::add);

                // If we got fewer results than requested, we're done
                if (body.size() < perPage) {
                    break;
                }

                page++;
            } else {
                // Empty array or not an array - we're done
                break;
            }
        }

        return List.copyOf(results);
    }
}
