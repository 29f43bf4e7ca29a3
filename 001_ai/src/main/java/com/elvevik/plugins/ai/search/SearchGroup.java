package com.elvevik.plugins.ai.search;

import com.elvevik.api.db.SearchField;

/**
 * One group of AI search columns combined with a single operation.
 */
public class SearchGroup {

	SearchField.Type operation;
	SearchColumn[] fields;
	// The search schema offers a type on each group too; it is kept, not used.
	SearchField.Type type;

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

	public SearchField.Type getType() {
		return type;
	}

	public void setType(SearchField.Type type) {
		this.type = type;
	}
}
