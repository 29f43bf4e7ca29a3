/*
 * Support levels a Category can carry; Category declares BASIC as default.
 */
package com.elvevik.plugins.conversations.topics;

public enum SupportLevel {
    BASIC,
    ADVANCED,
    PREMIUM,
    CUSTOM
}
