/*
 * Names the four kinds of key material a KeyHolder can be tagged with.
 */
package com.elvevik.plugins.certificates;

public enum KeyType {

    CA, PRIVATE_KEY, CERTIFICATE, PRIVATE_KEY_AND_CERTIFICATE
}
