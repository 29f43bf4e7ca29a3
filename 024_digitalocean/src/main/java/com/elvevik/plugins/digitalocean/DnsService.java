/*
 * Interface for the DNS service; it declares no methods.
 */
package com.elvevik.plugins.digitalocean;

public interface DnsService {

}
