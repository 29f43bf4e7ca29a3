/*
 * Stand-in for the maker's SSH library (com.sshtools.client.sftp): an SFTP client of a connection;
 * the device chat keeps a field of this type, and makes none.
 */
package com.sshtools.client.sftp;

public class SftpClient {
}
