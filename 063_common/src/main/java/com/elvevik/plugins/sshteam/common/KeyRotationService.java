package com.elvevik.plugins.sshteam.common;

/**
 * Declares no methods; the implementation acts through startup and tenant hooks and event
 * handlers.
 */
public interface KeyRotationService {

}
