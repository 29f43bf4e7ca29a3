/*
 * Stand-in for the platform that loads these plug-ins: the rows of a table or list as the
 * browser's table reads them, with their count.
 */
package com.elvevik.api.json;

import java.util.List;

public class BootstrapTableResult<T> {

	private final List<T> rows;

	public BootstrapTableResult(List<T> rows) {
		this.rows = rows;
	}

	public List<T> getRows() {
		return rows;
	}

	public long getTotal() {
		return rows.size();
	}
}
