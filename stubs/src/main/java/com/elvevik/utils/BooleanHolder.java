/*
 * Stand-in for the platform that loads these plug-ins: a boolean a script can set.
 */
package com.elvevik.utils;

public class BooleanHolder {

	public boolean value;
}
