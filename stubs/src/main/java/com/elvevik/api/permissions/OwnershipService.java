/*
 * Stand-in for the platform that loads these plug-ins: a service over objects that users own.
 */
package com.elvevik.api.permissions;

public interface OwnershipService {
}
