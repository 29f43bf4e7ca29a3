package com.elvevik.plugins.changelog.provider.impl;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Utility class for GitLab API addresses: page and per_page query parameters, and project paths
 * URL-encoded into one path segment (group/app becomes group%2Fapp).
 */
public final class GitLabPagination {

    private GitLabPagination() {
    }

    /**
     * The URI with the page and per_page parameters added to its query.
     */
    public static URI withPage(URI uri, int page, int perPage) {
        String text = uri.toString();
        String separator = uri.getRawQuery() == null ? "?" : "&";
        return URI.create(text + separator + "page=" + page + "&per_page=" + perPage);
    }

    public static String encodeProjectIdOrPath(String projectIdOrPath) {
        return URLEncoder.encode(projectIdOrPath, StandardCharsets.UTF_8);
    }
}
