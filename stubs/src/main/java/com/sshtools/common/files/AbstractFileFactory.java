/*
 * Stand-in for the maker's SSH library (com.sshtools.common.files): a file system that files of type
 * T come from.
 */
package com.sshtools.common.files;

public interface AbstractFileFactory<T> {
}
