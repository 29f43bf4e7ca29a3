/*
 * Stand-in for the platform that loads these plug-ins: a check on a field of a template built by
 * code, with the message (bundle and key) shown when it fails.
 */
package com.elvevik.api.template;

public record FieldValidator(ValidationType type, String value, String bundle) {
}
