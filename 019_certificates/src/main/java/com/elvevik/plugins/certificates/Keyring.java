/*
 * Declares lookup of one KeyHolder by KeyType; the result is an Optional, so it may be empty.
 */
package com.elvevik.plugins.certificates;

import java.util.Optional;

public interface Keyring {

    Optional<KeyHolder> find(KeyType type);
}
