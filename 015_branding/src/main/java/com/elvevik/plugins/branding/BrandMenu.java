/*
 * Adds a menu entry that opens the branding configuration page under a fixed parent entry. It is
 * shown only while the Branding feature is enabled and requires the tenant.read permission.
 */
package com.elvevik.plugins.branding;

import com.elvevik.api.app.App;
import com.elvevik.api.tenant.FeatureEnablementService;
import com.elvevik.api.ui.menu.ApplicationMenu;

import java.util.Arrays;
import java.util.Collection;

import org.pf4j.Extension;

@Extension
public class BrandMenu implements ApplicationMenu {

	@Override
	public boolean isEnabled() {
		return App.bean(FeatureEnablementService.class).isEnabled(BrandConfiguration.BRANDING);
	}	
	
	@Override
	public String getI18n() {
		return "branding.name";
	}

	@Override
	public String getBundle() {
		return "branding";
	}

	@Override
	public String getPath() {
		return "/app/ui/config/branding";
	}

	@Override
	public Collection<String> getPermissions() {
		return Arrays.asList("tenant.read");
	}

	@Override
	public String getIcon() {
		return "fa-pen-swirl";
	}

	@Override
	public String getParent() {
		// Fixed UUID of the parent menu entry this item is placed under.
		return "7f9f9207-6774-4565-95b4-3375abd795b9";
	}

	@Override
	public String getUuid() {
		// Fixed identity of this entry; changing it makes it a different menu item.
		return "2d65faaa-626f-4bc7-991d-6cde1b02fe68";
	}
	
	@Override
	public Integer weight() {
		return 99999;
	}

}
