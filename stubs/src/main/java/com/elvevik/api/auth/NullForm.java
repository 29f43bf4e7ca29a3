/*
 * Stand-in for the platform that loads these plug-ins: the form of a page that posts no fields.
 */
package com.elvevik.api.auth;

public interface NullForm {
}
