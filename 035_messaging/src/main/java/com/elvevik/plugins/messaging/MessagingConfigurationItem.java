/*
 * Registers the messaging settings as a configuration page entry at
 * /app/ui/config/messagingConfig, requiring read permission on that resource and reporting itself
 * as not a system item. The resource key, bundle and path all derive from
 * MessagingConfiguration.RESOURCE_KEY.
 */
package com.elvevik.plugins.messaging;

import com.elvevik.api.config.ConfigurationPageItem;
import com.elvevik.api.permissions.PermissionUtils;

import java.util.Arrays;
import java.util.Collection;

import org.pf4j.Extension;

@Extension
public class MessagingConfigurationItem implements ConfigurationPageItem {

	@Override
	public String getResourceKey() {
		return MessagingConfiguration.RESOURCE_KEY;
	}

	@Override
	public String getBundle() {
		return MessagingConfiguration.RESOURCE_KEY;
	}

	@Override
	public String getPath() {
		return "/app/ui/config/" + MessagingConfiguration.RESOURCE_KEY;
	}

	@Override
	public Collection<String> getPermissions() {
		return Arrays.asList(PermissionUtils.getReadPermission(MessagingConfiguration.RESOURCE_KEY));
	}

	@Override
	public String getIcon() {
		return "fa-comment";
	}

	@Override
	public Integer weight() {
		return 0;
	}

	@Override
	public boolean isSystem() {
		return false;
	}

}
