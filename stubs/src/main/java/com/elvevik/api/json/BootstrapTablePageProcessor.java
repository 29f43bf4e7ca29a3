/*
 * Stand-in for the platform that loads these plug-ins: gives one page of a table and the count of
 * all its rows.
 */
package com.elvevik.api.json;

import com.elvevik.api.permissions.AccessDeniedException;
import com.elvevik.api.session.UnauthorizedException;

import java.util.Collection;

public interface BootstrapTablePageProcessor {

	Collection<?> getPage(String searchColumn, String searchPattern, int start, int length, String sortBy)
			throws UnauthorizedException, AccessDeniedException;

	Long getTotalCount(String searchColumn, String searchPattern) throws UnauthorizedException, AccessDeniedException;
}
