/*
 * Adds an Authentication Policies entry to the application menu that links to the search page
 * extended by AuthenticationPoliciesPageExtender. The entry is enabled only while that feature is
 * on, and it requires the authenticationPolicy.read permission.
 */
package com.elvevik.plugins.authentication.policies.menus;

import com.elvevik.api.app.AutowiredExtension;
import com.elvevik.api.tenant.FeatureEnablementService;
import com.elvevik.api.ui.menu.ApplicationMenu;

import java.util.Arrays;
import java.util.Collection;

import org.pf4j.Extension;

@Extension
public class AuthenticationPolicyMenu implements ApplicationMenu {

	@AutowiredExtension
	private FeatureEnablementService featureService;

	@Override
	public boolean isEnabled() {
		// This feature name must match the one checked in AuthenticationPoliciesPageExtender, so
		// that the menu entry and the page switch on and off together.
		return featureService.isEnabled("Authentication Policies");
	}

	@Override
	public String getI18n() {
		return "authenticationPolicy.names";
	}

	@Override
	public String getBundle() {
		return "authenticationPolicy";
	}

	@Override
	public String getPath() {
		return "/app/ui/search/authenticationPolicy";
	}

	@Override
	public Collection<String> getPermissions() {
		return Arrays.asList( "authenticationPolicy.read" );
	}

	@Override
	public String getIcon() {
		return "fa-shield";
	}

	@Override
	public String getParent() {
		return "1ec79cb8-fc68-465c-b447-c6eca31ea2e8";
	}

	@Override
	public String getUuid() {
		return "08e3a56c-b41a-42ef-887e-3b8f437f190d";
	}

	@Override
	public Integer weight() {
		return 99999;
	}

}
