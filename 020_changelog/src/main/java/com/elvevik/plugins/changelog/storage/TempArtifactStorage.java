package com.elvevik.plugins.changelog.storage;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

import org.springframework.stereotype.Service;

/**
 * Local temporary storage implementation that writes artifacts to files on the
 * local filesystem.
 * <p>
 * The returned storage id is the absolute file path as a String which can be
 * used with {@link #get(String)} and {@link #delete(String)}.
 */
@Service
public class TempArtifactStorage implements ArtifactStorage {

    private final String providerId = "temp";

    @Override
    public String save(InputStream in, String filename, String contentType) throws IOException {
        // The temp file name is "artifact-", a random part, then "-" and the filename. Saves with
        // the same filename therefore never overwrite each other.
        var tmp = Files.createTempFile("artifact-", "-" + filename);
        // The input stream is read to its end but not closed here; the caller still owns it.
        try (OutputStream out = Files.newOutputStream(tmp, StandardOpenOption.WRITE)) {
            byte[] buf = new byte[8192];
            int r;
            while ((r = in.read(buf)) != -1) {
                out.write(buf, 0, r);
            }
        } catch (IOException | RuntimeException e) {
            try {
                Files.deleteIfExists(tmp);
            } catch (IOException suppressed) {
                e.addSuppressed(suppressed);
            }
            throw e;
        }
        // The absolute path is the storage id, and get and delete turn it back into a Path.
        return tmp.toAbsolutePath().toString();
    }

    @Override
    public InputStream get(String storageId) throws IOException {
        return Files.newInputStream(Path.of(storageId), StandardOpenOption.READ);
    }

    @Override
    public void delete(String storageId) throws IOException {
        // A file that is already gone is not an error, as the interface requires.
        Files.deleteIfExists(Path.of(storageId));
    }

    @Override
    public String getProviderId() {
        return providerId;
    }
}
