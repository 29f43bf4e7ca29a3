/*
 * Defines the licensing menu entry under a fixed parent, needing tenant.read and sorted last by
 * its large weight. It is shown unless tenant feature enablement reports licensing as disabled.
 */
package com.elvevik.plugins.features;

import com.elvevik.api.app.ApplicationServiceImpl;
import com.elvevik.api.ui.menu.ApplicationMenu;

import java.util.Arrays;
import java.util.Collection;

import org.pf4j.Extension;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;

@Extension
public class LicenseMenu implements ApplicationMenu {

	public static final String MENU_UUID = "5bf6613a-f074-4e04-9b14-18ddf4770786";
	
	@Override
	public String getI18n() {
		return "licensing.name";
	}

	@Override
	public String getBundle() {
		return "licensing";
	}

	@Override
	public String getPath() {
		return "/app/ui/system/licensing";
	}

	@Override
	public Collection<String> getPermissions() {
		return Arrays.asList("tenant.read");
	}

	@Override
	public String getIcon() {
		return "fa-certificate";
	}

	@Override
	public String getParent() {
		return "7dc19db3-0547-451f-8f7b-cf5c3e147c97";
	}
	
	@Override
	public String getUuid() {
		// Repeats the value of MENU_UUID; SubscriptionMenuExtender allows this menu through that
		// constant, so the two must match.
		return "5bf6613a-f074-4e04-9b14-18ddf4770786";
	}

	@Override
	public Integer weight() {
		return 999999;
	}

	@Override
	public boolean isVisible() {
		try {
			TenantFeatureEnablement tfe = ApplicationServiceImpl.getInstance().getBean(TenantFeatureEnablement.class);
			return tfe.isLicenseEnabled();
		}
		catch(NoSuchBeanDefinitionException nfe) {
			return true;
		}
	}
}
