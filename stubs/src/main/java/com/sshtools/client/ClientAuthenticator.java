/*
 * Stand-in for the maker's SSH library (com.sshtools.client): one way a client signs in.
 */
package com.sshtools.client;

public interface ClientAuthenticator {
}
