/*
 * Holds the resource key that names the plugin's message bundle.
 */
package com.elvevik.plugins.authentication.email;

public class EmailAuthentication {
	
	public static final String RESOURCE_KEY = "emailAuthentication";

}
