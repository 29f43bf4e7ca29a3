/*
 * Bundles a key with its KeyType, alias and a varargs certificate chain, which may be empty.
 */
package com.elvevik.plugins.certificates;

import java.security.Key;
import java.security.cert.Certificate;

public record KeyHolder(KeyType type, String alias, Key key, Certificate... chain) {
}
