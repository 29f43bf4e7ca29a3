/*
 * Biometric requirement levels; the lowercase constant name goes unchanged into push data.
 */
package com.elvevik.plugins.sshteam.apps;

public enum BiometricPolicy {
	required,preferred,none
}
