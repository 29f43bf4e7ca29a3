/*
 * Chooses the Bootstrap theme for a request. Without the Branding feature it always returns
 * DEFAULT. Otherwise it starts from the theme in the user's cookie and falls back to the tenant's
 * configured default when themes are disabled or the cookie yields DEFAULT. A non-system tenant
 * whose own default is also DEFAULT inherits the system tenant's default.
 */
package com.elvevik.plugins.branding;

import com.elvevik.api.app.App;
import com.elvevik.api.db.SingletonObjectDatabase;
import com.elvevik.api.db.SystemSingletonObjectDatabase;
import com.elvevik.api.tenant.FeatureEnablementService;
import com.elvevik.api.tenant.TenantService;
import com.elvevik.api.ui.pages.ext.BootstrapTheme;
import com.elvevik.api.ui.pages.ext.BootstrapThemeResolver;
import com.elvevik.api.ui.pages.ext.BootstrapThemeService;
import com.elvevik.api.ui.pages.ext.Theme;

import org.pf4j.Extension;
import org.springframework.beans.factory.annotation.Autowired;

@Extension
public class BrandingBootstrapThemeResolver implements BootstrapThemeResolver {

	@Autowired
	private SingletonObjectDatabase<BrandConfiguration> brandConfig;

	@Autowired
	private SystemSingletonObjectDatabase<BrandConfiguration> systemConfig;
	
	@Autowired
	private TenantService tenantService;
	
	@Autowired
	private BootstrapThemeService themeService;
	
	@Override
	public Theme getTheme() {
		if(!App.bean(FeatureEnablementService.class).isEnabled(BrandConfiguration.BRANDING)) {
			return BootstrapTheme.DEFAULT;
		}
		
		var config = brandConfig.getObject(BrandConfiguration.class);
		Theme current = themeService.getThemeFromCookie(config.getDefaultTheme());
		
		// Example: with disableThemes true, any cookie choice is discarded and the tenant's
		// defaultTheme is used instead.
		if(config.getDisableThemes() || current == BootstrapTheme.DEFAULT) {
			current = config.getDefaultTheme();
			
			// The system tenant itself never falls back, so DEFAULT is final there.
			if(!tenantService.isSystemTenant() && current == BootstrapTheme.DEFAULT) {
				current = systemConfig.getObject(BrandConfiguration.class).getDefaultTheme();
			}
		}
		
		return current;
	}
	
	@Override
	public Integer weight() {
		return 50;
	}

}
