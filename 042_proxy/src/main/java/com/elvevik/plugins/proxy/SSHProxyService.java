/*
 * Proxy service type with no methods, implemented by SSHProxyServiceImpl.
 */
package com.elvevik.plugins.proxy;

public interface SSHProxyService {

}
