/*
 * Stand-in for the maker's S3 file system (com.sshtools.synergy.s3): a file kept in an S3 bucket.
 */
package com.sshtools.synergy.s3;

import com.sshtools.common.files.AbstractFile;

public interface S3File extends AbstractFile {

}
