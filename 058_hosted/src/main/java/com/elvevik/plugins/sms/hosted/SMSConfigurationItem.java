/*
 * Registers the hosted SMS settings as a system configuration page entry at
 * /app/ui/system/hostedSmsConfiguration. The same key serves as resource key and bundle, and the
 * entry requires the read permission derived from it.
 */
package com.elvevik.plugins.sms.hosted;

import com.elvevik.api.config.ConfigurationPageItem;
import com.elvevik.api.permissions.PermissionUtils;

import java.util.Arrays;
import java.util.Collection;

import org.pf4j.Extension;

@Extension
public class SMSConfigurationItem implements ConfigurationPageItem {

	@Override
	public String getResourceKey() {
		return "hostedSmsConfiguration";
	}

	@Override
	public String getBundle() {
		return "hostedSmsConfiguration";
	}

	@Override
	public String getPath() {
		return "/app/ui/system/hostedSmsConfiguration";
	}

	@Override
	public Collection<String> getPermissions() {
		return Arrays.asList(PermissionUtils.getReadPermission("hostedSmsConfiguration"));
	}

	@Override
	public String getIcon() {
		return "fa-sms";
	}

	@Override
	public Integer weight() {
		return 0;
	}

	@Override
	public boolean isSystem() {
		return true;
	}
	
}
