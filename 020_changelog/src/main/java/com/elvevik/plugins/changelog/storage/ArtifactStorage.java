package com.elvevik.plugins.changelog.storage;

import java.io.IOException;
import java.io.InputStream;

/**
 * Abstraction for storing and retrieving artifacts from a storage backend.
 */
public interface ArtifactStorage {
    /**
     * Save the provided input stream as an artifact.
     *
     * @param in the input stream to store
     * @param filename a suggested filename
     * @param contentType MIME type (may be null)
     * @return an opaque storage reference (URI or id) that can be used to retrieve or delete the object
     * @throws IOException on I/O errors
     */
    String save(InputStream in, String filename, String contentType) throws IOException;

    /**
     * Open the stored artifact for reading.
     *
     * @param storageId the storage id returned from {@link #save(InputStream, String, String)}
     * @return an InputStream with the artifact contents (caller must close)
     * @throws IOException on I/O errors
     */
    InputStream get(String storageId) throws IOException;

    /**
     * Delete the stored artifact.
     *
     * @param storageId the storage id
     * @throws IOException on I/O errors (should not throw when object not found)
     */
    void delete(String storageId) throws IOException;

    /**
     * The provider id that this implementation corresponds to (e.g. "temp").
     * @return provider id
     */
    String getProviderId();
}
