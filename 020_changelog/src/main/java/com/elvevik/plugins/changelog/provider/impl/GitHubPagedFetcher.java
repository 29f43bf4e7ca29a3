package com.elvevik.plugins.changelog.provider.impl;

import com.fasterxml.jackson.databind.JsonNode;
import com.elvevik.plugins.changelog.http.JsonResponse;
import com.elvevik.plugins.changelog.http.ProviderRestClient;
import com.elvevik.plugins.changelog.model.AuthTypes;
import com.elvevik.plugins.changelog.model.ProviderTypes;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/**
 * Utility class for fetching paginated data from GitHub API.
 * <p>
 * GitHub uses Link headers for pagination.
 * This class handles following the Link headers until all pages are retrieved.
 */
public final class GitHubPagedFetcher {
    private final ProviderRestClient restClient;

    public GitHubPagedFetcher(ProviderRestClient restClient) {
        this.restClient = restClient;
    }

    /**
     * Fetches all pages of results from a GitHub API endpoint.
     *
     * @param firstPage the first page URI
     * @param credential the credential to use for authentication
     * @return list of all JSON nodes from all pages
     */
    public List<JsonNode> getAllPages(URI firstPage, AuthTypes.CredentialSpec credential) {
        ArrayList<JsonNode> results = new ArrayList<>();
        URI next = firstPage;
        int pageCount = 0;
        // The check runs after each page is added, so the call throws on the 1001st page even when
        // that page has no next link, and everything collected so far is discarded.
        int maxPages = 1000; // Safety limit to prevent infinite loops

        while (next != null) {
            JsonResponse response = restClient.get(ProviderTypes.ProviderKind.GITHUB, credential, next);
            JsonNode body = response.body();

            // Handle both single object and array responses
            if (body.isArray()) {
                // Array bodies are flattened into their elements. Any other body, such as a single
                // object or an error document, is kept as one entry.
                body.forEach(results::add);
            } else {
                results.add(body);
            }

            // Get next page from Link header
            next = GitHubPagination.nextPage(response).orElse(null);

            // Safety check to prevent infinite loops
            if (++pageCount > maxPages) {
                throw new IllegalStateException("Pagination limit exceeded (" + maxPages + " pages). " +
                        "Possible infinite loop.");
            }
        }

        return List.copyOf(results);
    }

    /**
     * Fetches all pages of results and converts each to type T.
     *
     * @param firstPage the first page URI
     * @param credential the credential to use for authentication
     * @param mapper function to convert JsonNode to T
     * @param <T> the result type
     * @return list of all items from all pages
     */
    public <T> List<T> getAllPages(URI firstPage, AuthTypes.CredentialSpec credential,
                                   Function<JsonNode, T> mapper) {
        // The mapper runs on each element as its page arrives, and an exception from it aborts the
        // fetch. It must not return null, because List.copyOf rejects null elements.
        ArrayList<T> results = new ArrayList<>();
        URI next = firstPage;
        int pageCount = 0;
        // Same limit and check order as the untyped variant: the 1001st page throws
        // IllegalStateException.
        int maxPages = 1000;

        while (next != null) {
            JsonResponse response = restClient.get(ProviderTypes.ProviderKind.GITHUB, credential, next);
            JsonNode body = response.body();

            if (body.isArray()) {
                for (JsonNode node : body) {
                    results.add(mapper.apply(node));
                }
            } else {
                results.add(mapper.apply(body));
            }

            next = GitHubPagination.nextPage(response).orElse(null);

            if (++pageCount > maxPages) {
                throw new IllegalStateException("Pagination limit exceeded (" + maxPages + " pages).");
            }
        }

        return List.copyOf(results);
    }
}
