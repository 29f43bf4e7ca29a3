/*
 * Stand-in for the maker's SSH library (com.sshtools.common.auth): a way a server signs users in.
 */
package com.sshtools.common.auth;

public interface Authenticator {
}
