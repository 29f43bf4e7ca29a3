/*
 * Marker interface with no methods, implemented by PasswordResetServiceImpl.
 */
package com.elvevik.plugins.authentication.policies.reset;

public interface PasswordResetService {

}
