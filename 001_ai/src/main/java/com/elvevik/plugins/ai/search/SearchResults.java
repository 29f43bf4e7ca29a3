/*
 * Holds one parsed search: groups of column conditions plus a type, where OR makes AISearchPage
 * wrap all groups under one root. The expires and temporary values are only stored and exposed.
 */
package com.elvevik.plugins.ai.search;

import com.elvevik.api.db.SearchField;

public class SearchResults {

	SearchGroup[] groups;
	String expires;
	boolean temporary;
	SearchField.Type type;
	
	public SearchGroup[] getGroups() {
		return groups;
	}
	
	public void setGroups(SearchGroup[] groups) {
		this.groups = groups;
	}
	
	public String getExpires() {
		return expires;
	}
	
	public void setExpires(String expires) {
		this.expires = expires;
	}
	
	public boolean isTemporary() {
		return temporary;
	}
	
	public void setTemporary(boolean temporary) {
		this.temporary = temporary;
	}
	
	public SearchField.Type getType() {
		return type;
	}
	
	public void setType(SearchField.Type type) {
		this.type = type;
	}
}
