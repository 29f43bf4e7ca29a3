/*
 * Immutable record of three strings and one long value.
 */
package com.elvevik.plugins.sshteam.apps;

public record EnrollmentInfo(String t, String k, long e, String n) {}
