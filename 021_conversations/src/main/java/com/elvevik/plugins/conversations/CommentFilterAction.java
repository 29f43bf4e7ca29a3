/*
 * Lists the two actions a comment filter can take.
 */
package com.elvevik.plugins.conversations;

public enum CommentFilterAction {
	REMOVE, REJECT
}
