/*
 * Request future used to signal whether the proxied connection succeeded.
 */
package com.elvevik.plugins.proxy;

import com.sshtools.common.ssh.AbstractRequestFuture;

public class ProxyConnectionFuture extends AbstractRequestFuture {

}
