/*
 * Kinds a conversation status can belong to, from NEW through HOLD.
 */
package com.elvevik.plugins.ticketing.status;

public enum ConversationStatusType {
    NEW,
    OPEN,
    INACTIVE,
    CLOSED,
    HOLD
}
