/*
 * Finds a key holder by key type; reload can fail with IOException.
 */
package com.elvevik.plugins.certificates;

import java.io.IOException;
import java.util.Optional;

public interface Keyring {
    public Optional<KeyHolder> find(KeyType keyType);
    public void reload() throws IOException;
}
