package com.elvevik.plugins.proxy.callback;

import com.elvevik.plugins.devices.SSHDeviceResolver;

import org.springframework.stereotype.Component;

/**
 * The resolver of callback devices: they are reached over the connection their agent made.
 */
@Component
public class CallbackDeviceResolver implements SSHDeviceResolver {
}
