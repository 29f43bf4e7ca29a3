package com.elvevik.plugins.ai.search;

import com.elvevik.api.db.SearchField;

/**
 * One group of AI search columns combined with a single operation.
 */
public class SearchGroup {

	SearchField.Type operation;
	SearchColumn[] fields;

	public SearchField.Type getOperation() {
		return operation;
	}

	public void setOperation(SearchField.Type operation) {
		this.operation = operation;
	}

	public SearchColumn[] getFields() {
		return fields;
	}

	public void setFields(SearchColumn[] fields) {
		this.fields = fields;
	}
}
