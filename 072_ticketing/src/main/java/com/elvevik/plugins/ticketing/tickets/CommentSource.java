/*
 * Where a comment came from: a form, an email or the system.
 */
package com.elvevik.plugins.ticketing.tickets;

public enum CommentSource {
    FORM,
    EMAIL,
    SYSTEM
}
