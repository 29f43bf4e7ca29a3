/*
 * Names the key formats that licensing code can choose between.
 */
package com.elvevik.plugins.licensing;

public enum KeyFormat {
	DEFAULT, JAVA
}
