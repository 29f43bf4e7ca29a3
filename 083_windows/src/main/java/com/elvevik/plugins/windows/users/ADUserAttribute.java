/*
 * Names thirteen user attributes, most spelled exactly as ADUser's JSON aliases, mixed case
 * included.
 */
package com.elvevik.plugins.windows.users;

public enum ADUserAttribute {
	SamAccountName,
	Name,
	DisplayName,
	EmailAddress,
	MobilePhone,
	DistinguishedName,
	pwdLastSet,
	telephoneNumber,
	homePhone,
	otherTelephone,
	otherHomePhone,
	otherMobile,
	proxyAddresses
}
