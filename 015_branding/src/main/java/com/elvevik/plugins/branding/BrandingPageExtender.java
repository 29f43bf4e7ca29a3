/*
 * Applies branding to every HTML page and also supplies the product logo. At page start it renames
 * the header's jad:id to "brand" so the BrandHeader extension processes it. At page end, on theme
 * pages with Branding enabled, it makes the Bootstrap theme stylesheet match the resolved theme,
 * links the brand CSS and removes the theme dropdown if themes are disabled. With Branding off,
 * theme pages lose the dropdown.
 */
package com.elvevik.plugins.branding;

import com.elvevik.api.app.App;
import com.elvevik.api.db.SingletonObjectDatabase;
import com.elvevik.api.product.ProductLogoSource;
import com.elvevik.api.tenant.FeatureEnablementService;
import com.elvevik.api.ui.HtmlPageExtender;
import com.elvevik.api.ui.Page;
import com.elvevik.api.ui.PageHelper;
import com.elvevik.api.ui.pages.ext.BootstrapThemeService;
import com.elvevik.api.ui.pages.ext.Theme;

import java.io.FileNotFoundException;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.pf4j.Extension;
import org.springframework.beans.factory.annotation.Autowired;

@Extension
public class BrandingPageExtender implements HtmlPageExtender, ProductLogoSource {

	@Autowired
	private SingletonObjectDatabase<BrandConfiguration> brandConfig; 
	
	@Autowired
	private BootstrapThemeService themeResolver;
	
	@Override
	public boolean isExtending(Page page, String uri) {
		// Every page is extended; the feature and theme-page checks happen inside the process
		// methods.
		return true;
	}

	@Override
	public void processStart(Document doc, String uri, Page page) throws FileNotFoundException {

		if(App.bean(FeatureEnablementService.class).isEnabled(BrandConfiguration.BRANDING)) {
			Element e = doc.selectFirst("header");
		
			// Only a header that already carries a jad:id is renamed, so headers without one are
			// left alone.
			if(Objects.nonNull(e) && e.hasAttr("jad:id")) {
				e.attr("jad:id", "brand");
			}
		}
	}

	@Override
	public void processEnd(Document doc, String uri, Page page) {

		if(page.isThemePage()) {
			var config = brandConfig.getObject(BrandConfiguration.class);
			
			if(App.bean(FeatureEnablementService.class).isEnabled(BrandConfiguration.BRANDING)) {
				Theme current = themeResolver.getTheme();
				var themeUrl = current.getThemeCssUrl();
				
				// The theme stylesheet is touched only on pages that contain a #bootstrapEnabled
				// element.
				if(doc.selectFirst("#bootstrapEnabled")!=null) {
					Element themeCss = doc.selectFirst("#bootstrapTheme");
					if(Objects.isNull(themeCss)) {
						// A theme with no CSS gets no stylesheet link added.
						if(current.hasCss()) {
							PageHelper.appendStylesheet(doc, themeUrl, "bootstrapTheme");
						}
					} else {
						// Rewrites the existing #bootstrapTheme href so it points at the resolved
						// theme's URL.
						if(config.getDisableThemes() || !themeUrl.equals(themeCss.attr("href"))) {
							themeCss.attr("href", themeUrl);
						}
					}
					
				}
				
				// Added on every themed page while Branding is on, even when no custom CSS is
				// stored.
				PageHelper.appendStylesheet(doc, "/app/brand/brand.css");
				
				if(config.getDisableThemes()) {
					var e = doc.selectFirst("#themeDropdown");
					
					if(Objects.nonNull(e)) {
						e.remove();
					}
				}
			} else {
				// Without Branding the dropdown is removed whatever disableThemes says.
				var e =doc.selectFirst("#themeDropdown");
				if(Objects.nonNull(e)) {
					e.remove();
				}
			}
		}
	}

	@Override
	public String getProductLogo() {
		var config = brandConfig.getObject(BrandConfiguration.class);
		if(StringUtils.isNotBlank(config.getLogo())) {
			return config.getLogo();
		} else {
			// With a null or blank logo, no logo is supplied; this is signalled by throwing rather
			// than by returning null, and no feature check is made.
			throw new UnsupportedOperationException();
		}
		
	}
}
