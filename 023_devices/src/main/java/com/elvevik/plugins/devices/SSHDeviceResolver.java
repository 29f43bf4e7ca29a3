package com.elvevik.plugins.devices;

/**
 * Finds where a kind of device is reached (named by SSHDevice.getResolverType).
 */
public interface SSHDeviceResolver {

}
