/*
 * Holds a directory group's name, account name and distinguished name; Jackson reads each from its
 * own field name or, through JsonAlias, from the capitalised Get-ADGroup property.
 */
package com.elvevik.plugins.windows.users;

import com.fasterxml.jackson.annotation.JsonAlias;

/**
 * A directory group as Get-ADGroup gives it.
 */
public class ADGroup extends ADObject {

	@JsonAlias("Name")
	private String name;

	@JsonAlias("SamAccountName")
	private String samAccountName;

	@JsonAlias("DistinguishedName")
	private String dn;

	public String getName() {
		return name;
	}

	public String getSamAccountName() {
		return samAccountName;
	}

	public String getDn() {
		return dn;
	}
}
