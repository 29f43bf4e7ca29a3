/*
 * Lists the lifecycle categories a Status can belong to through its type field.
 */
package com.elvevik.plugins.conversations.status;

public enum StatusType {

    New,

    Open,

    Inactive,

    FollowUp,

    Closing,

    Closed
}
