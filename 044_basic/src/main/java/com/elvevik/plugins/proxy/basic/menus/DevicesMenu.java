/*
 * Reuses the devices menu from the devices plugin, changing only its weight to 9997.
 */
package com.elvevik.plugins.proxy.basic.menus;

import org.pf4j.Extension;

@Extension
public class DevicesMenu extends com.elvevik.plugins.devices.menu.DevicesMenu {
	
	@Override
	public Integer weight() {
		return 9997;
	}

}
