/*
 * Stand-in for the platform that loads these plug-ins: one progress message of an execution, with
 * its text from the bundle; finished on the last one.
 */
package com.elvevik.api.tasks;

public record FeedbackMessage(FeedbackStatus status, String bundle, String key, String text, boolean finished) {
}
