/*
 * Stand-in for the platform that loads these plug-ins: the order a table is sorted in.
 */
package com.elvevik.api.template;

public enum SortOrder {
	ASC, DESC
}
