package com.elvevik.plugins.ai.search;

import com.elvevik.api.db.SearchField;

/**
 * One condition of an AI search group: the field searched, the kind of comparison and the values.
 */
public class SearchColumn {

	String searchField;
	SearchField.Type type;
	String[] searchValue;

	public String getSearchField() {
		return searchField;
	}

	public void setSearchField(String searchField) {
		this.searchField = searchField;
	}

	public SearchField.Type getType() {
		return type;
	}

	public void setType(SearchField.Type type) {
		this.type = type;
	}

	public String[] getSearchValue() {
		return searchValue;
	}

	public void setSearchValue(String[] searchValue) {
		this.searchValue = searchValue;
	}
}
