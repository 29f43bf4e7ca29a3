/*
 * Stand-in for the platform that loads these plug-ins: the base of controllers serving tables of
 * objects of one type.
 */
package com.elvevik.api.json;

import com.elvevik.api.permissions.AccessDeniedException;
import com.elvevik.api.permissions.AuthenticatedController;
import com.elvevik.api.session.UnauthorizedException;

public abstract class BootstrapTableController<T> extends AuthenticatedController {

	/**
	 * The page the request asks for (offset, limit, search, sort) from the processor.
	 */
	@SuppressWarnings("unchecked")
	protected BootstrapTableResult<T> processDataTablesRequest(jakarta.servlet.http.HttpServletRequest request,
			BootstrapTablePageProcessor processor) throws UnauthorizedException, AccessDeniedException {
		var offset = org.apache.commons.lang3.math.NumberUtils.toInt(request.getParameter("offset"), 0);
		var limit = org.apache.commons.lang3.math.NumberUtils.toInt(request.getParameter("limit"), 100);
		var search = request.getParameter("search");
		var column = request.getParameter("searchColumn");
		var total = processor.getTotalCount(column, search);
		var page = processor.getPage(column, search, Math.min(offset, total.intValue()), limit, request.getParameter("sort"));
		return new BootstrapTableResult<>(new java.util.ArrayList<>((java.util.Collection<T>) page), total);
	}

	/**
	 * The page the request asks for, each object of the template's type as a reference (its UUID
	 * and name).
	 */
	protected BootstrapTableResult<com.elvevik.api.repository.UUIDReference> processDataReferencesRequest(
			jakarta.servlet.http.HttpServletRequest request, com.elvevik.api.template.ObjectTemplate template,
			BootstrapTablePageProcessor processor) throws UnauthorizedException, AccessDeniedException {
		@SuppressWarnings("unchecked")
		var page = (BootstrapTableResult<Object>) (BootstrapTableResult<?>) processDataTablesRequest(request, processor);
		var references = page.getRows().stream().map(o -> o instanceof com.elvevik.api.entity.AbstractObject d
				? new com.elvevik.api.repository.UUIDReference(d.getUuid(), java.util.Objects.toString(d.getValue("name"), null))
				: new com.elvevik.api.repository.UUIDReference((com.elvevik.api.repository.NamedDocument) o)).toList();
		return new BootstrapTableResult<>(new java.util.ArrayList<>(references), page.getTotal());
	}

	/**
	 * The same, for rows of objects of that template.
	 */
	protected BootstrapTableResult<T> processDataTablesRequest(jakarta.servlet.http.HttpServletRequest request,
			com.elvevik.api.template.ObjectTemplate template, BootstrapTablePageProcessor processor)
			throws UnauthorizedException, AccessDeniedException {
		return processDataTablesRequest(request, processor);
	}
}
