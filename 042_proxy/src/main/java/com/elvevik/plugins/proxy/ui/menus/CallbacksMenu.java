/*
 * Adds an application menu entry that opens the callbacks table page. It needs the callbacks.read
 * permission and sits under the parent entry that getParent identifies. Its icon group is given
 * explicitly as fa-solid.
 */
package com.elvevik.plugins.proxy.ui.menus;

import com.elvevik.api.ui.menu.ApplicationMenu;

import java.util.Arrays;
import java.util.Collection;

import org.pf4j.Extension;

@Extension
public class CallbacksMenu implements ApplicationMenu {

	@Override
	public String getI18n() {
		return "callbacks.names";
	}

	@Override
	public String getBundle() {
		return "callbacks";
	}

	@Override
	public String getPath() {
		return "/app/ui/table/callbacks";
	}

	@Override
	public Collection<String> getPermissions() {
		return Arrays.asList("callbacks.read");
	}

	@Override
	public String getIcon() {
		return "fa-headset";
	}

	/**
	 * Overridden here with fa-solid, while the credential menu keeps the interface's default icon
	 * group.
	 */
	@Override
	public String getIconGroup() {
		return "fa-solid";
	}

	@Override
	public String getParent() {
		return "1ae34d5c-c6cd-4f53-be7a-3c23898390f7";
	}

	@Override
	public String getUuid() {
		return "c9a00a0f-b702-4e3c-812c-c4660922adcb";
	}

	@Override
	public Integer weight() {
		return 99999;
	}
}
