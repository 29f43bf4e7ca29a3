package com.elvevik.plugins.changelog.provider.impl;

import com.elvevik.plugins.changelog.http.JsonResponse;

import java.net.URI;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Utility class for handling GitHub API pagination.
 * <p>
 * GitHub uses HTTP Link headers for pagination:
 * <pre>
 * Link: &lt;https://api.github.com/repos/owner/repo/commits?page=2&gt;; rel="next",
 *       &lt;https://api.github.com/repos/owner/repo/commits?page=10&gt;; rel="last"
 * </pre>
 */
public final class GitHubPagination {
    /**
     * Captures the URI in angle brackets directly before rel="next". Link order in the header does
     * not matter, and only the first match is used.
     */
    private static final Pattern NEXT_LINK = Pattern.compile("<([^>]+)>;\\s*rel=\"next\"");

    private GitHubPagination() {
    }

    /**
     * Extracts the next page URL from a GitHub API response's Link header.
     *
     * @param response the HTTP response to check
     * @return the next page URI, or empty if there are no more pages
     */
    public static Optional<URI> nextPage(JsonResponse response) {
        // A missing Link header, no next link, or an unparsable URI all give empty, which ends the
        // loops in GitHubPagedFetcher.
        return response.firstHeader("Link")
                .flatMap(GitHubPagination::extractNext);
    }

    private static Optional<URI> extractNext(String linkHeader) {
        Matcher matcher = NEXT_LINK.matcher(linkHeader);
        if (!matcher.find()) {
            return Optional.empty();
        }
        String uriString = matcher.group(1);
        try {
            return Optional.of(URI.create(uriString));
        } catch (IllegalArgumentException e) {
            // Invalid URI, skip
            return Optional.empty();
        }
    }
}
