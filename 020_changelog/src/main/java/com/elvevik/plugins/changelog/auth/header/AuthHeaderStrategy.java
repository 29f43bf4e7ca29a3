/*
 * Contract for per-provider builders that turn a credential into HTTP request headers; callers
 * check supports before calling headers.
 */
package com.elvevik.plugins.changelog.auth.header;

import com.elvevik.plugins.changelog.model.AuthTypes.CredentialSpec;
import com.elvevik.plugins.changelog.model.ProviderTypes.ProviderKind;

import java.util.Map;

public interface AuthHeaderStrategy {
    ProviderKind provider();

    boolean supports(CredentialSpec credential);

    Map<String, String> headers(CredentialSpec credential);
}
