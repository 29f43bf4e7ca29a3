/*
 * Stand-in for the platform that loads these plug-ins: helpers for search conditions.
 */
package com.elvevik.api.entity;

import com.elvevik.api.db.SearchField;

import org.apache.commons.lang3.ArrayUtils;

public class SearchUtils {

	public static SearchField[] combine(SearchField[] fields, SearchField... more) {
		return ArrayUtils.addAll(fields, more);
	}
}
