/*
 * Header extension that runs the base header processing and then, if the Branding feature is
 * enabled, points the #logo image at the configured logo and adds a favicon link to the head.
 */
package com.elvevik.plugins.branding;

import com.elvevik.api.app.App;
import com.elvevik.api.db.SingletonObjectDatabase;
import com.elvevik.api.tenant.FeatureEnablementService;
import com.elvevik.api.ui.Page;
import com.elvevik.api.ui.pages.ext.Header;

import org.apache.commons.lang.StringUtils;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.pf4j.Extension;
import org.springframework.beans.factory.annotation.Autowired;

@Extension
public class BrandHeader extends Header {

	@Autowired
	private SingletonObjectDatabase<BrandConfiguration> brandConfig; 
	
	@Override
	public void process(Document document, Element element, Page page) {
		super.process(document, element, page);
		
		if(App.bean(FeatureEnablementService.class).isEnabled(BrandConfiguration.BRANDING)) {
			var config = brandConfig.getObject(BrandConfiguration.class);
			
			// A null or blank logo leaves the page's existing #logo source untouched.
			if(StringUtils.isNotBlank(config.getLogo())) {
				document.selectFirst("#logo").attr("src",config.getLogo());
			}
			
			if(StringUtils.isNotBlank(config.getFavicon())) {
				// Adds a new rel="icon" link at the end of head, on top of any icon link the page
				// already has.
				document.selectFirst("head").appendElement("link").attr("href",config.getFavicon()).attr("rel", "icon");
			}
		}
	}
	
	@Override
	public String getName() {
		// Matches the jad:id value that BrandingPageExtender writes onto the page header when
		// branding is enabled.
		return "brand";
	}

}
