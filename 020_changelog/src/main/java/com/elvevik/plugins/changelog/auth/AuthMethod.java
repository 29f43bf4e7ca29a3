/*
 * Lists the authentication schemes a provider entry can be paired with.
 */
package com.elvevik.plugins.changelog.auth;

public enum AuthMethod {
    NONE, BEARER, BASIC, PRIVATE_TOKEN, OAUTH
}
