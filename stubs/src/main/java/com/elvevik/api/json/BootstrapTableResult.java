/*
 * Stand-in for the platform that loads these plug-ins: the rows of a table or list as the
 * browser's table reads them, with their count.
 */
package com.elvevik.api.json;

import java.util.List;

public class BootstrapTableResult<T> {

	private final List<T> rows;
	private final long total;

	public BootstrapTableResult(List<T> rows) {
		this(rows, rows.size());
	}

	public BootstrapTableResult(List<T> rows, long total) {
		this.rows = rows;
		this.total = total;
	}

	public List<T> getRows() {
		return rows;
	}

	public long getTotal() {
		return total;
	}
}
