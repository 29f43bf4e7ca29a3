/*
 * Marker service interface with no methods, implemented by ExtendedRemoteAccountServiceImpl.
 */
package com.elvevik.plugins.sshteam.common;

public interface ExtendedRemoteAccountService {

}
