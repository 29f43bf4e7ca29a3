/*
 * Combines SSH server callback, UUID document and Closeable into one type.
 */
package com.elvevik.plugins.proxy;

import com.elvevik.api.repository.UUIDDocument;
import com.sshtools.server.callback.Callback;

import java.io.Closeable;

public interface ProxyCallback extends Callback, UUIDDocument, Closeable  {

}
