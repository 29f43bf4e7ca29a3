/*
 * Privilege levels a script's commands can be run at on a device.
 */
package com.elvevik.plugins.devices.scripts;

public enum ExecutionLevel {

	DEVICE, SUDO, SU

}
