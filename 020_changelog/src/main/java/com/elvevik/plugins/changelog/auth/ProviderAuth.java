/*
 * Maps each provider to its default authentication scheme and, where the token travels in a custom
 * header, that header's name; only GITLAB sets one, the rest leave it null.
 */
package com.elvevik.plugins.changelog.auth;

public enum ProviderAuth {
    GITHUB(AuthMethod.BEARER, null),
    GITLAB(AuthMethod.PRIVATE_TOKEN, "PRIVATE-TOKEN"),
    BITBUCKET(AuthMethod.BASIC, null),
    AZURE_DEVOPS(AuthMethod.BASIC, null),
    JIRA(AuthMethod.BASIC, null),
    GENERIC(AuthMethod.BEARER, null);

    private final AuthMethod method;
    private final String headerName;

    ProviderAuth(AuthMethod method, String headerName) {
        this.method = method;
        this.headerName = headerName;
    }

    public AuthMethod getMethod() {
        return method;
    }

    /**
     * Null for every constant except GITLAB, so check it before using it as a header name.
     */
    public String getHeaderName() {
        return headerName;
    }
}
