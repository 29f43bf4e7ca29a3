/*
 * Declares one application menu entry as constant data: a message key and bundle for its label, a
 * UI route, a required read permission, an icon, a parent id, its own id and a weight.
 */
package com.elvevik.plugins.messaging;

import com.elvevik.api.permissions.PermissionUtils;
import com.elvevik.api.ui.menu.ApplicationMenu;

import java.util.Arrays;
import java.util.Collection;

import org.pf4j.Extension;

/**
 * PF4J finds this class through the annotation as an ApplicationMenu extension.
 */
@Extension
public class SMSAccountMenu implements ApplicationMenu {
	
	@Override
	public String getI18n() {
		return "smsAccount.names";
	}

	@Override
	public String getBundle() {
		return "smsAccount";
	}

	@Override
	public String getPath() {
		return "/app/ui/search/smsAccount";
	}

	@Override
	public Collection<String> getPermissions() {
		// Asks for the read permission of "smsAccount", the same name used as the bundle.
		return Arrays.asList(PermissionUtils.getReadPermission("smsAccount"));
	}

	@Override
	public String getIcon() {
		return "fa-sms";
	}

	@Override
	public String getParent() {
		return "1ae34d5c-c6cd-4f53-be7a-3c23898390f7";
	}

	@Override
	public String getUuid() {
		return "ddd91831-bf2a-4323-974b-7249de9bc763";
	}

	@Override
	public Integer weight() {
		return 1000;
	}
	

}
