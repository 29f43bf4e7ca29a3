/*
 * Fixed menu data for the device search page: label key, bundle, path, icon, id and weight;
 * subclasses supply the rest of ApplicationMenu.
 */
package com.elvevik.plugins.devices.menu;

import com.elvevik.api.ui.menu.ApplicationMenu;

import java.util.Arrays;
import java.util.Collection;

/**
 * The menu of the SSH devices; editions set its place.
 */
public abstract class DevicesMenu implements ApplicationMenu {

	@Override
	public String getI18n() {
		return "sshDevice.names";
	}

	@Override
	public String getBundle() {
		return "sshDevice";
	}

	@Override
	public String getPath() {
		return "/app/ui/search/sshDevice";
	}

	@Override
	public Collection<String> getPermissions() {
		// The same permission name that SSHDeviceServiceImpl.allObjects asserts before reading.
		return Arrays.asList("sshDevice.read");
	}

	@Override
	public String getIcon() {
		return "fa-server";
	}

	@Override
	public String getUuid() {
		return "4d0c2b0e-5a39-4f7c-9d0e-7f1b6c2a9e31";
	}

	@Override
	public Integer weight() {
		return 9999;
	}
}
