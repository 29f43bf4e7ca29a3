/*
 * Empty interface under which the AI authentication service implementation is published.
 */
package com.elvevik.plugins.auth.ai;

public interface AIAuthenticationService {

}
