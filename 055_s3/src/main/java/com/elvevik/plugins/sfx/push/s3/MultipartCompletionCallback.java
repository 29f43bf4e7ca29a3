/*
 * Declares a single callback method that takes a MultipartTransfer.
 */
package com.elvevik.plugins.sfx.push.s3;

import com.sshtools.common.sftp.MultipartTransfer;

public interface MultipartCompletionCallback {

    void multipartCompleted(MultipartTransfer transfer);
}
