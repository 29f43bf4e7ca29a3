/*
 * Account level chosen on an SshScript, defaulting there to DEVICE.
 */
package com.elvevik.plugins.proxy.ai.scripts;

public enum ExecutionLevel {
    
    DEVICE,
    
    SUDO,
    
    SU

}
