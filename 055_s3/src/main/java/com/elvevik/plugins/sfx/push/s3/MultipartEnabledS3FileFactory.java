/*
 * Wraps an S3 file factory. Each S3AbstractFile it yields comes back as a multipart-capable
 * MultipartEnabledS3File, while other results and event population pass through unchanged.
 */
package com.elvevik.plugins.sfx.push.s3;

import com.sshtools.common.events.Event;
import com.sshtools.common.files.AbstractFileFactory;
import com.sshtools.common.permissions.PermissionDeniedException;
import com.sshtools.synergy.s3.S3AbstractFile;
import com.sshtools.synergy.s3.S3AbstractFileFactory;
import com.sshtools.synergy.s3.S3File;

import java.io.IOException;
import java.net.URISyntaxException;

public class MultipartEnabledS3FileFactory implements AbstractFileFactory<S3File> {

    S3AbstractFileFactory s3Factory;

    public MultipartEnabledS3FileFactory(S3AbstractFileFactory s3Factory) throws URISyntaxException, IOException {
        this.s3Factory = s3Factory;
    }

    @Override
    public S3File getFile(String path) throws PermissionDeniedException, IOException {
        // Only S3AbstractFile can be wrapped, because the wrapper needs its client, bucket and
        // key; any other S3File is returned as is.
        S3File file = s3Factory.getFile(path);
        if(file instanceof S3AbstractFile) {
            return new MultipartEnabledS3File(this, (S3AbstractFile) file);
        }
        return file;
    }

    @Override
    public Event populateEvent(Event evt) {
        return s3Factory.populateEvent(evt);
    }

}
