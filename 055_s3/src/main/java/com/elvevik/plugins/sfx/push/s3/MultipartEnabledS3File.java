/*
 * Wraps an S3 file so that an SFTP multipart transfer becomes one S3 multipart upload.
 * startMultipartUpload opens the S3 upload and returns a transfer. Each openPart on that transfer
 * gives a write-only writer for one byte range of the target file. The writer cuts its bytes into
 * blocks of about 5 MiB and uploads each block as a numbered S3 part on the file's shared
 * ten-thread pool. When the count of closed parts reaches the count of opened parts, the transfer
 * aborts the upload if it was cancelled. Otherwise it waits for the pool, checks that every part
 * got all its blocks, sorts the part numbers, completes the upload and calls the completion
 * callback. Block numbers come from each range's start offset, so writers need no coordination to
 * number their blocks.
 */
package com.elvevik.plugins.sfx.push.s3;

import com.elvevik.api.app.AutowiredExtension;
import com.elvevik.api.tenant.FeatureEnablementService;
import com.sshtools.common.events.Event;
import com.sshtools.common.files.AbstractFile;
import com.sshtools.common.files.AbstractFileAdapter;
import com.sshtools.common.files.AbstractFileFactory;
import com.sshtools.common.permissions.PermissionDeniedException;
import com.sshtools.common.sftp.Multipart;
import com.sshtools.common.sftp.MultipartTransfer;
import com.sshtools.common.sftp.OpenFile;
import com.sshtools.common.util.UnsignedInteger32;
import com.sshtools.synergy.s3.S3AbstractFile;
import com.sshtools.synergy.s3.S3File;

import java.io.EOFException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import software.amazon.awssdk.awscore.exception.AwsServiceException;
import software.amazon.awssdk.core.exception.SdkClientException;
import software.amazon.awssdk.core.sync.RequestBody;
import software.amazon.awssdk.services.s3.model.AbortMultipartUploadRequest;
import software.amazon.awssdk.services.s3.model.CompleteMultipartUploadRequest;
import software.amazon.awssdk.services.s3.model.CompletedMultipartUpload;
import software.amazon.awssdk.services.s3.model.CompletedPart;
import software.amazon.awssdk.services.s3.model.CreateMultipartUploadRequest;
import software.amazon.awssdk.services.s3.model.CreateMultipartUploadResponse;
import software.amazon.awssdk.services.s3.model.UploadPartRequest;

public class MultipartEnabledS3File extends AbstractFileAdapter implements S3File {

    static Logger log = LoggerFactory.getLogger(MultipartEnabledS3File.class);

    /**
     * The wrapped file, kept with its concrete type because its client, bucket and key are used in
     * every S3 request below.
     */
    S3AbstractFile s3File;

    /**
     * Handed back by getFileFactory instead of the underlying S3 factory.
     */
    MultipartEnabledS3FileFactory factory;
    /**
     * Set by startMultipartUpload and attached to events by each part writer's processEvent.
     */
    AbstractFile targetFile;

    /**
     * Block uploads run on this pool. combineParts shuts it down and waits for queued uploads
     * before it completes the S3 upload. While ten blocks wait, the writer uploads the next one
     * itself, so a client faster than S3 is slowed down instead of filling memory.
     */
    ExecutorService threads = new ThreadPoolExecutor(10, 10, 0L, TimeUnit.MILLISECONDS,
            new ArrayBlockingQueue<>(10), new ThreadPoolExecutor.CallerRunsPolicy());

    /**
     * Block size for part uploads and the minimum part size reported to clients: 5 * 1024 * 1024 =
     * 5,242,880 bytes, which is the S3 minimum for every part except the last.
     */
    static final int MIN_BUFFER_SIZE = 5 * 1024 * 1024; 

    @AutowiredExtension
    private FeatureEnablementService featureService;


    /**
     * Passes the S3 file to the adapter base and also keeps it typed as S3AbstractFile for its
     * client, bucket and key.
     */
    public MultipartEnabledS3File(MultipartEnabledS3FileFactory factory, S3AbstractFile file) {
        super(file);
        this.s3File = file;
        this.factory = factory;
    }

    @Override
    public boolean supportsMultipartTransfers() {
        return true;
    }

    @Override
    public MultipartTransfer startMultipartUpload(AbstractFile targetFile) throws IOException, PermissionDeniedException {
        this.targetFile = targetFile;

        CreateMultipartUploadRequest createMultipartUploadRequest =
                CreateMultipartUploadRequest.builder().bucket(s3File.getBucket().name()).key(s3File.getKey()).build();
        CreateMultipartUploadResponse response = s3File.getClient().createMultipartUpload(createMultipartUploadRequest);

        return new S3MultipartTransfer(s3File.getKey(), this, response.uploadId(), exists());
    }


    /**
     * Tracks one S3 upload across many client parts. openPart and closePart both count parts, and
     * both are synchronized so that the counts and lists change under one lock.
     */
    class S3MultipartTransfer implements MultipartTransfer {

        /**
         * S3's id for the upload, required by every part, complete and abort request.
         */
        String uploadId;
        /**
         * Random local id, separate from the S3 upload id.
         */
        String uuid;
        /**
         * One writer per opened part; combineParts collects each writer's uploaded blocks.
         */
        List<S3OpenFilePart> parts = new ArrayList<>();
        /**
         * Part descriptors in the order they were opened, used by getPart and as the total count
         * in closePart.
         */
        Collection<com.sshtools.common.sftp.Multipart> multiparts = new ArrayList<>();
        /**
         * Part descriptors that have been closed; finishing starts when its size equals the size
         * of multiparts.
         */
        Collection<com.sshtools.common.sftp.Multipart> completedParts = new ArrayList<>();
        String path;
        boolean exists;
        AbstractFile file;
        /**
         * Set by cancel or by failures in writers and combineParts; writers and closePart check
         * it.
         */
        boolean cancelled;
        MultipartTransfer.MultipartCompletionCallback callback = null;

        public S3MultipartTransfer(String path, AbstractFile file, String uploadId, boolean exists) {
            this.uuid = UUID.randomUUID().toString();
            this.uploadId = uploadId;
            this.file = file;
            this.path = path;
            this.exists = exists;
        }

        @Override
        public MultipartTransfer onComplete(MultipartTransfer.MultipartCompletionCallback callback) {
            this.callback = callback;
            return this;
        }

        @Override
        public Collection<com.sshtools.common.sftp.Multipart> getParts() {
            return multiparts;
        }

        @Override
        public String getUploadId() {
            return uploadId;
        }

        @Override
        public String getUuid() {
            return uuid;
        }

        @Override
        public Multipart getPart(String id) {
            for(var multipart : multiparts) {
                if(multipart.getPartIdentifier().equals(id)) {
                    return multipart;
                }
            }
            throw new IllegalStateException("No part for id " + id);
        }

        @Override
        public synchronized OpenFile openPart(Multipart part) throws IOException, PermissionDeniedException {
            multiparts.add(part);
            S3OpenFilePart partThread = new S3OpenFilePart(part, this);
            parts.add(partThread);
            return partThread;
        }

        @Override
        public synchronized void closePart(Multipart part) throws IOException {
            completedParts.add(part);

            if(log.isErrorEnabled()) {
                log.info("MULTIPART: Closing part {} {}/{} with id {} {} {}", part.getPartIdentifier(), s3File.getBucket().name(), path, getUploadId(), completedParts.size(), multiparts.size());
            }

            if(completedParts.size() == multiparts.size()) {
                if(cancelled) {
                    // shutdown lets queued block uploads finish but accepts no new ones, before
                    // the upload is aborted.
                    threads.shutdown();
                    cancelUpload();
                } else {
                    combineParts();
                }
            }
        }

        /**
         * Aborts the S3 upload. AWS errors are logged and not rethrown, so each caller can still
         * throw its own error afterwards.
         */
        private void cancelUpload() {
            try {
                if(log.isErrorEnabled()) {
                    log.info("MULTIPART: Cancelling upload {}/{} with id {}", s3File.getBucket().name(), path, getUploadId());
                }

                s3File.getClient().abortMultipartUpload(AbortMultipartUploadRequest
                        .builder()
                        .bucket(s3File.getBucket().name())
                        .key(path)
                        .uploadId(getUploadId())
                        .build()
                );
            } catch (AwsServiceException | SdkClientException e) {
                log.error("Failed to cancel multpart upload {}", getUploadId(), e);
            }
        }

        @Override
        public void cancel() {
            cancelled = true;
        }

        /**
         * Runs only once all opened parts are closed. It waits for the pool, checks the block
         * counts, sorts the blocks and completes the S3 upload. Any failure aborts the upload.
         */
        public synchronized void combineParts() throws IOException {

            if(log.isInfoEnabled()) {
                log.info("MULTIPART: Waiting for part uploads to complete for upload {}", getUploadId());
            }

            // shutdown runs blocks already queued. The wait is capped at ten minutes, and a block
            // still running after that is missing from its part's list, which the count check
            // below reports as a failure.
            threads.shutdown();
            try {
                threads.awaitTermination(10, TimeUnit.MINUTES);
            } catch (InterruptedException e) {
                // An interrupt during the wait aborts the upload and is reported as an
                // InterruptedIOException.
                cancelUpload();
                throw new InterruptedIOException();
            }

            if(log.isInfoEnabled()) {
                log.info("MULTIPART: All parts have uploaded for {}", getUploadId());
            }

            List<CompletedPart> completed = new ArrayList<>();
            for(S3OpenFilePart part : parts) {
                // Each writer must hold exactly as many uploaded blocks as it expected. For
                // example, a 12 MiB part expects 2 blocks, so if one block upload failed it holds
                // only 1, and the transfer is cancelled.
                if(part.getExpectedParts() != part.getCompletedParts().size()) {
                    log.info("MULTIPART: Marking upload {} as failed because completed parts {} does not equal expected total parts {}", getUploadId(), completedParts.size(), part.getExpectedParts());
                    cancel();
                }
                completed.addAll(part.getCompletedParts());
            }

            // Any mismatch above aborts the upload, and the caller gets an IOException.
            if(cancelled) {
                cancelUpload();
                throw new IOException("Multipart upload " + getUploadId() + " is missing parts");
            }

            log.info("MULTIPART: Sorting parts");
            // Blocks finish in any order across threads and parts, but the S3 complete request
            // needs its parts in ascending part-number order.
            Collections.sort(completed, new Comparator<CompletedPart>() {
                @Override
                public int compare(CompletedPart o1, CompletedPart o2) {
                    return o1.partNumber().compareTo(o2.partNumber());
                }
            });

            if(log.isInfoEnabled()) {
                log.info("MULTIPART: Combining {} parts into final file {} for upload {}", completed.size(), path, uploadId);
            }

            try {
                CompletedMultipartUpload completedMultipartUpload = CompletedMultipartUpload.builder()
                        .parts(completed)
                        .build();

                CompleteMultipartUploadRequest completeMultipartUploadRequest =
                        CompleteMultipartUploadRequest.builder()
                                .bucket(s3File.getBucket().name())
                                .key(path)
                                .uploadId(uploadId)
                                .multipartUpload(completedMultipartUpload)
                                .build();
                // The ordered part numbers and ETags are sent to S3, which assembles them into the
                // object at path.
                s3File.getClient().completeMultipartUpload(completeMultipartUploadRequest);

                if(log.isInfoEnabled()) {
                    log.info("MULTIPART: Completed multipart upload of file {} for upload {}", path, uploadId);
                }

                // The callback runs only after S3 has accepted the complete request.
                if(Objects.nonNull(callback)) {
                    callback.multipartCompleted(this);
                }

            } catch (AwsServiceException | SdkClientException e) {
                log.error("MULTIPART: Captured error attempting to combine multipart file {} upload {}", path, uploadId);
                // A failed complete request aborts the upload and rethrows the same error; the
                // callback is not called.
                cancelUpload();
                throw e;
            }
        }

        @Override
        public String getPath() {
            return path;
        }

        @Override
        public boolean getExists() {
            return exists;
        }

        @Override
        public AbstractFile getFile() {
            return file;
        }

        @Override
        public boolean isCancelled() {
            return cancelled;
        }

        @Override
        public Long getMinimumPartSize() {
            return (long) MIN_BUFFER_SIZE;
        }
    }


    /**
     * Write-only writer for one client part. It fills a buffer in order and hands each full block
     * to the pool. It supports neither seek nor read, so bytes must arrive in sequence.
     */
    class S3OpenFilePart implements OpenFile {

        Multipart part;

        S3MultipartTransfer transfer;
        byte[] buffer;
        /**
         * Absolute offset in the target file, starting at the part's start position.
         */
        long pointer;
        /**
         * Bytes of this part accepted so far; never more than the part's length.
         */
        long transfered;
        /**
         * Random UTF-8 bytes that serve as this writer's handle.
         */
        byte[] handle;
        /**
         * Bytes already in the current buffer.
         */
        int bufferPointer = 0;
        /**
         * Absolute offset where the current block starts, used for logging.
         */
        long lastPointer = 0L;
        // Filled from the upload threads
        List<CompletedPart> completedParts = Collections.synchronizedList(new ArrayList<>());
        final int startPartNumber;
        int currentPartNumber;
        /**
         * Number of blocks this part must produce; combineParts compares it with completedParts.
         */
        int totalParts;

        S3OpenFilePart(Multipart part, S3MultipartTransfer transfer) throws UnsupportedEncodingException {
            this.part = part;
            this.transfer = transfer;
            handle = UUID.randomUUID().toString().getBytes("UTF-8");
            pointer = lastPointer = part.getStartPosition();
            transfered = 0;

            // Rounds length / 5 MiB down and the last block takes the rest (under 10 MiB), so only a
            // part under 5 MiB has a block under 5 MiB. For example, 12 MiB gives 5 + 7 MiB, so 2.
            totalParts = (int) (part.getLength() / MIN_BUFFER_SIZE);
            // A part shorter than 5 MiB still needs one block. A zero-length part expects none.
            if(totalParts == 0 && part.getLength() > 0) {
                totalParts++;
            }
            // A part under 10 MiB goes up as one block in one buffer of its exact length.
            // Otherwise the buffer holds 5 MiB. For example, a 7 MiB part gets a single 7 MiB
            // buffer, which matches 7 / 5 = 1 expected block.
            buffer = new byte[part.getLength() < 2L * MIN_BUFFER_SIZE ? (int) part.getLength() : MIN_BUFFER_SIZE];

            // S3 part numbers start at 1. A part starting at 10 MiB begins at number 3 (10 / 5 +
            // 1). A part of at least 5 MiB has no more blocks than whole 5 MiB in its length, so its
            // numbers stay below the next part's first.
            currentPartNumber = startPartNumber = (int) (part.getStartPosition().longValue() / MIN_BUFFER_SIZE) + 1;

            if(log.isInfoEnabled()) {
                log.info("MULTIPART: Part {} starts at position {} with a length of {} with {} 5MB blocks and starting part number {} with upload id {}", part.getPartIdentifier(), pointer, part.getLength(), totalParts, startPartNumber, transfer.getUploadId());
            }
        }

        public int getExpectedParts() {
            return totalParts;
        }

        /**
         * Returns the live synchronized list itself, which upload threads fill and combineParts
         * reads after the pool has stopped.
         */
        public Collection<CompletedPart> getCompletedParts() {
            return completedParts;
        }

        @Override
        public AbstractFile getFile() {
            // Reports the wrapping S3 file rather than the target file given to
            // startMultipartUpload.
            return MultipartEnabledS3File.this;
        }

        @Override
        public UnsignedInteger32 getFlags() {
            // write-only
            return new UnsignedInteger32(2L);
        }

        @Override
        public boolean isTextMode() {
            return false;
        }

        @Override
        public long getFilePointer() throws IOException {
            return pointer;
        }

        @Override
        public void seek(long position) throws IOException {
            throw new UnsupportedOperationException();
        }

        @Override
        public int read(byte[] buf, int start, int numBytesToRead) throws IOException, PermissionDeniedException {
            throw new UnsupportedOperationException();
        }

        @Override
        public synchronized void write(byte[] data, int off, int len) throws IOException, PermissionDeniedException {

            // After cancel, every write fails at once with EOFException.
            if(transfer.isCancelled()) {
                throw new EOFException();
            }

            // Checked before any byte is copied. For example, with a 10-byte part and 8 bytes
            // written, a 3-byte write would reach 11 and is rejected whole.
            if(transfered + len > part.getLength()) {
                log.error("MULTIPART: Upload bounds error for {}", transfer.getUploadId());
                throw new PermissionDeniedException("Multipart upload bounds error! Client uploaded more data than initially reported");
            }

            int processed = 0;
            while(processed < len) {

                // Copies only what still fits in the buffer, so one write may fill several blocks.
                int toProcess = Math.min(buffer.length - bufferPointer, len - processed);
                System.arraycopy(data, off + processed, buffer, bufferPointer, toProcess);
                bufferPointer += toProcess;
                transfered += toProcess;
                pointer += toProcess;
                processed += toProcess;

                // A block ends when its buffer is full or the part is done. The last buffer is
                // sized to the exact remainder, so both conditions usually hold together.
                if(bufferPointer == buffer.length || transfered == part.getLength()) {

                    int i = 0;

                    // Errors from the AWS client or service are retried until the fourth one, then
                    // the transfer is cancelled and the error rethrown. Any other error cancels
                    // the transfer at once and is wrapped in an IOException.
                    while(true) {
                        try {
                            // The block's buffer, length, number and offset are copied into
                            // locals. The fields are replaced below before the task runs, and the
                            // lambda needs values that do not change.
                            byte[] tmp = buffer;
                            int tmpPointer = bufferPointer;
                            int partNumber = currentPartNumber;
                            long tmpPosition = lastPointer;
                            // The next buffer is sized from the bytes still to come, as in the
                            // constructor. For example, a 12 MiB part has 7 MiB left after its
                            // first block, so it gets a 7 MiB buffer that becomes its last block.
                            buffer = new byte[part.getLength() - transfered < 2L * MIN_BUFFER_SIZE ? (int) (part.getLength() - transfered) : MIN_BUFFER_SIZE];

                            threads.submit(() -> {
                                if(log.isInfoEnabled()) {
                                    log.info("MULTIPART: Uploading part {} at position {} with {} bytes", partNumber, tmpPosition, tmpPointer);
                                }
                                UploadPartRequest uploadPartRequest = UploadPartRequest.builder()
                                        .bucket(s3File.getBucket().name())
                                        .key(s3File.getKey())
                                        .uploadId(transfer.getUploadId())
                                        .partNumber(partNumber)
                                        .build();
                                try {
                                    // Only as many bytes as were written are sent; the ETag and
                                    // part number are both kept because the complete request needs
                                    // them.
                                    String etag = s3File.getClient().uploadPart(uploadPartRequest, RequestBody.fromByteBuffer(ByteBuffer.wrap(tmp, 0, tmpPointer))).eTag();
                                    completedParts.add(CompletedPart.builder().partNumber(partNumber).eTag(etag).build());
                                } catch(RuntimeException e) {
                                    // The block stays out of completedParts, so combineParts fails the upload.
                                    log.error("MULTIPART: Failed to upload block {} of part {}/{} for upload {}", partNumber, part.getTargetFile().getName(), part.getPartIdentifier(), transfer.getUploadId(), e);
                                }
                            });

                            // After the hand-off, the next block takes the next part number and
                            // starts at the current pointer.
                            currentPartNumber++;
                            bufferPointer = 0;
                            lastPointer = pointer;
                            break;
                        } catch(AwsServiceException | SdkClientException e) {
                            log.error("MULTIPART: Failed to upload block {} of part {}/{} for upload {}", currentPartNumber, part.getTargetFile().getName(), part.getPartIdentifier(), transfer.getUploadId(), e);
                            if(++i > 3) {
                                if(log.isInfoEnabled()) {
                                    log.info("MULTIPART: Marking upload {} as failed", transfer.getUploadId());
                                }
                                transfer.cancel();
                                throw e;
                            }
                        } catch(Throwable e) {
                            if(log.isInfoEnabled()) {
                                log.info("MULTIPART: Marking upload {} as failed due to unknown exception", transfer.getUploadId(), e);
                            }
                            transfer.cancel();
                            throw new IOException(e.getMessage(), e);
                        }
                    }
                }
            }
        }

        @Override
        public synchronized void close() throws IOException {
            try {
                transfer.closePart(part);
            } catch(IOException e) {
                log.info("MULTIPART: Marking upload {} as failed because and error occurred", transfer.getUploadId(), e);
                transfer.cancel();
                throw e;
            }
        }

        @Override
        public void processEvent(Event evt) {
            // Tags the event with the target file recorded by startMultipartUpload rather than
            // this writer's own file.
            evt.addAttribute("ABSTRACT_FILE", targetFile);
        }

        @Override
        public byte[] getHandle() {
            return handle;
        }
    }

    @Override
    public AbstractFileFactory<? extends AbstractFile> getFileFactory() {
        return factory;
    }

}
