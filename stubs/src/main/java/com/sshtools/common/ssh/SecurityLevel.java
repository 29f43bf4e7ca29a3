/*
 * Stand-in for the maker's SSH library (com.sshtools.common.ssh): how strict the algorithms of a
 * connection are. Apache MINA SSHD negotiates its own default algorithms whatever the level.
 */
package com.sshtools.common.ssh;

public enum SecurityLevel {
	WEAK, STRONG, PARANOID
}
