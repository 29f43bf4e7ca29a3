/*
 * Proxy interface settings holding the SSH devices it serves; SSHProxyServiceImpl removes a device
 * from this collection when the device is deleted.
 */
package com.elvevik.plugins.proxy;

import com.elvevik.api.template.FieldType;
import com.elvevik.api.template.ObjectField;
import com.elvevik.plugins.devices.SSHDevice;
import com.elvevik.plugins.sshd.SSHInterface;

import java.util.ArrayList;
import java.util.Collection;

public abstract class SSHProxyInterface extends SSHInterface {
	private static final long serialVersionUID = 7735880486970246083L;
	
	/**
	 * Hidden reference field to sshDevice objects; starts as an empty list.
	 */
	@ObjectField(type = FieldType.OBJECT_REFERENCE,hidden=true,references="sshDevice")
	private Collection<SSHDevice> devices = new ArrayList<>();
	
	public Collection<SSHDevice> getDevices() {
		return devices;
	}

	public void setDevices(Collection<SSHDevice> devices) {
		this.devices = devices;
	}

}
