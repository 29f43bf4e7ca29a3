/*
 * Empty service interface that declares no methods for its implementation.
 */
package com.elvevik.plugins.sfx.server;

public interface SecureFileExchangeService {

}
