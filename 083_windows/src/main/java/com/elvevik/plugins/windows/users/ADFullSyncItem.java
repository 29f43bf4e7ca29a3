package com.elvevik.plugins.windows.users;

import java.util.List;

/**
 * One user of a full import, with the import groups it belongs to (JAD-GetFullSyncWithGroups).
 */
public class ADFullSyncItem extends ADObject {

	private ADUser user;

	private List<String> groups;

	public ADUser getUser() {
		return user;
	}

	public List<String> getGroups() {
		return groups;
	}
}
