/*
 * Stand-in for the platform that loads these plug-ins: the named values (tokens) that fill a
 * message template.
 */
package com.elvevik.utils;

import java.util.Map;

public interface ITokenResolver {

	/**
	 * The tokens by name; changes to the map change the tokens.
	 */
	Map<String, Object> getData();
}
