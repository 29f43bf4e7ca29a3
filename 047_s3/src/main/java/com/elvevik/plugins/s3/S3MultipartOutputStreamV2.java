/*
 * Streams bytes to one S3 object as a multipart upload. Construction starts the upload, writes
 * fill a 5 MB buffer that is sent as a numbered part each time it fills, and close sends the
 * remainder and completes the upload. Each sent part's number and ETag are kept in completedParts,
 * which close passes to the completion request. The stream owns the S3Client it is given and
 * closes it on close or abort. Once closed or aborted, writes throw IOException and further close
 * or abort calls do nothing.
 */
package com.elvevik.plugins.s3;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import software.amazon.awssdk.core.sync.RequestBody;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.model.AbortMultipartUploadRequest;
import software.amazon.awssdk.services.s3.model.CompleteMultipartUploadRequest;
import software.amazon.awssdk.services.s3.model.CompletedMultipartUpload;
import software.amazon.awssdk.services.s3.model.CompletedPart;
import software.amazon.awssdk.services.s3.model.CreateMultipartUploadRequest;
import software.amazon.awssdk.services.s3.model.CreateMultipartUploadResponse;
import software.amazon.awssdk.services.s3.model.UploadPartRequest;
import software.amazon.awssdk.services.s3.model.UploadPartResponse;

public class S3MultipartOutputStreamV2 extends OutputStream {
    private final S3Client s3Client;
    private final String bucketName;
    private final String key;
    /**
     * 5 * 1024 * 1024 = 5,242,880 bytes; every part except the last is exactly this size, since
     * parts are otherwise sent only when the buffer is full.
     */
    private final int partSize = 5 * 1024 * 1024; // 5MB per part
    
    /**
     * Returned by createMultipartUpload and sent with every part, completion and abort request.
     */
    private String uploadId;
    private final List<CompletedPart> completedParts = new ArrayList<>();
    private byte[] buffer;
    private int bufferPosition = 0;
    /**
     * Part numbers start at 1 and rise by one per sent part.
     */
    private final AtomicInteger partNumber = new AtomicInteger(1);
    private boolean closed = false;
    private boolean aborted = false;

    public S3MultipartOutputStreamV2(S3Client s3Client, String bucketName, String key) {
        this.s3Client = s3Client;
        this.bucketName = bucketName;
        this.key = key;
        this.buffer = new byte[partSize];
        
        // Initialize multipart upload
        CreateMultipartUploadRequest initRequest = CreateMultipartUploadRequest.builder()
                .bucket(bucketName)
                .key(key)
                .build();
                
        // Calls the service at once, so creating the stream opens an upload on the server that
        // stays pending until close or abort.
        CreateMultipartUploadResponse initResponse = s3Client.createMultipartUpload(initRequest);
        this.uploadId = initResponse.uploadId();
    }

    @Override
    public void write(int b) throws IOException {
        if (closed) {
            throw new IOException("Stream closed");
        }
        if (aborted) {
            throw new IOException("Multipart upload aborted");
        }
        
        // The index cannot overflow: bufferPosition is below partSize on entry, because a full
        // buffer is sent immediately.
        buffer[bufferPosition++] = (byte) b;
        
        // If buffer is full, upload the part
        if (bufferPosition == partSize) {
            uploadPart();
        }
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        if (closed) {
            throw new IOException("Stream closed");
        }
        if (aborted) {
            throw new IOException("Multipart upload aborted");
        }
        
        // Copies only what fits in the current part. Example: with 5,000,000 bytes buffered and
        // len 1,000,000, 242,880 bytes fill the buffer, the part is sent, and the remaining
        // 757,120 are written by the recursive call.
        int bytesToWrite = Math.min(len, partSize - bufferPosition);
        System.arraycopy(b, off, buffer, bufferPosition, bytesToWrite);
        bufferPosition += bytesToWrite;
        
        // If buffer is full, upload the part
        if (bufferPosition == partSize) {
            uploadPart();
            
            // If there's still data left to write, recursively write the rest
            if (len - bytesToWrite > 0) {
                // Each recursion level sends at most one full part, so depth grows with len
                // divided by partSize.
                write(b, off + bytesToWrite, len - bytesToWrite);
            }
        }
    }
    
    /**
     * Sends the buffer as the next part; when nothing has been sent yet it sends even an empty
     * buffer, so an empty stream still completes with one zero-byte part.
     */
    private void uploadPart() {
        // When the buffer is empty and a part was already sent, nothing is sent, for example on a
        // close right after a write that exactly filled a part.
        if (bufferPosition > 0 || completedParts.isEmpty()) {
            // Create an exact-sized byte array for the part
            byte[] partData = new byte[bufferPosition];
            // A copy is sent because the buffer is reused for the next part.
            System.arraycopy(buffer, 0, partData, 0, bufferPosition);
            
            UploadPartRequest uploadRequest = UploadPartRequest.builder()
                    .bucket(bucketName)
                    .key(key)
                    .uploadId(uploadId)
                    .partNumber(partNumber.getAndIncrement())
                    .build();
            
            UploadPartResponse uploadResponse = s3Client.uploadPart(
                    uploadRequest, 
                    RequestBody.fromBytes(partData)
            );
            
            // The part number and ETag pair is what the completion request needs to assemble the
            // object.
            completedParts.add(CompletedPart.builder()
                    .partNumber(uploadRequest.partNumber())
                    .eTag(uploadResponse.eTag())
                    .build());
            
            // Reset buffer
            bufferPosition = 0;
        }
    }

    @Override
    public void flush() throws IOException {
        // Parts are only uploaded when the buffer fills or on close
    }

    @Override
    public void close() throws IOException {
        // A second close, or a close after abort, does nothing, so nested try-with-resources
        // blocks can close the stream more than once.
        if (!closed && !aborted) {
            // Upload any remaining bytes as the final part
            uploadPart();
            
            // Complete the multipart upload
            CompletedMultipartUpload completedMultipartUpload = CompletedMultipartUpload.builder()
                    .parts(completedParts)
                    .build();
                    
            CompleteMultipartUploadRequest completeRequest = CompleteMultipartUploadRequest.builder()
                    .bucket(bucketName)
                    .key(key)
                    .uploadId(uploadId)
                    .multipartUpload(completedMultipartUpload)
                    .build();
                    
            s3Client.completeMultipartUpload(completeRequest);
            s3Client.close();
            // Setting closed makes later writes throw and later close or abort calls return
            // without action.
            closed = true;
        }
    }
    
    /**
     * Asks the service to discard the upload and its sent parts, then closes the client; setting
     * both flags makes later writes throw and close do nothing.
     */
    public void abort() {
        if (!closed && !aborted && uploadId != null) {
            AbortMultipartUploadRequest abortRequest = AbortMultipartUploadRequest.builder()
                    .bucket(bucketName)
                    .key(key)
                    .uploadId(uploadId)
                    .build();
                    
            s3Client.abortMultipartUpload(abortRequest);
            s3Client.close();
            aborted = true;
            closed = true;
        }
    }
}
