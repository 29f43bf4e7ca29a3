/*
 * Stand-in for the platform that loads these plug-ins: the rows of a table, as the browser's table
 * script reads them (rows and total).
 */
package com.elvevik.api.json;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class BootstrapTableResult<T> {

	private final List<T> rows;

	public BootstrapTableResult(Collection<T> rows) {
		this.rows = new ArrayList<>(rows);
	}

	public List<T> getRows() {
		return rows;
	}

	public long getTotal() {
		return rows.size();
	}
}
