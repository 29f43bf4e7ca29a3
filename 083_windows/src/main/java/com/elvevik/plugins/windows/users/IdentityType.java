/*
 * Offers two constants, DN and Username, with no fields or methods.
 */
package com.elvevik.plugins.windows.users;

public enum IdentityType {
	DN,
	Username
	
}
