/*
 * Lists two connector kinds, SSH and WINDOWS_CONNECT, as plain constants.
 */
package com.elvevik.plugins.windows.users;

public enum ADConnectorType {
	SSH,
	WINDOWS_CONNECT
}
