/*
 * Stand-in for the maker's SSH library (com.sshtools.common.ssh.components): an RSA public key.
 */
package com.sshtools.common.ssh.components;

public interface SshRsaPublicKey extends SshPublicKey {
}
