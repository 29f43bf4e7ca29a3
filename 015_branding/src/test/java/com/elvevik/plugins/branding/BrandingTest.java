/*
 * Runs the branding parts while the feature is off. Before each test the product service's
 * productCode field is swapped by reflection for one that makes the product revenue generating,
 * and the test asserts that branding is then disabled. After each test the brand configuration is
 * reset to a new default object and the old product code is put back. The tests call the brand
 * database, page extender, header, theme resolver and menu service directly, and use the objects
 * API and brand.css over HTTP, to show that settings save but do not reach pages.
 */
package com.elvevik.plugins.branding;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elvevik.api.app.Browser;
import com.elvevik.api.app.ProgramTest;
import com.elvevik.api.db.SingletonObjectDatabase;
import com.elvevik.api.product.ProductService;
import com.elvevik.api.template.TemplateService;
import com.elvevik.api.tenant.FeatureEnablementService;
import com.elvevik.api.ui.Page;
import com.elvevik.api.ui.menu.MenuService;
import com.elvevik.api.ui.pages.ext.BootstrapTheme;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * Branding is a licensed feature and no licence is installed: these tests run behind that check,
 * through the program's own FeatureEnablementService, with a product that is sold under a licence
 * (Support Callback) in force.
 */
@ProgramTest
class BrandingTest {

	/**
	 * The uuid of the branding menu entry that must stay out of the menus while unlicensed.
	 */
	static final String MENU_UUID = "2d65faaa-626f-4bc7-991d-6cde1b02fe68";

	@LocalServerPort
	int port;

	@Autowired
	FeatureEnablementService features;

	@Autowired
	SingletonObjectDatabase<BrandConfiguration> brandDb;

	@Autowired
	TemplateService templateService;

	@Autowired
	BrandingPageExtender extender;

	@Autowired
	BrandHeader header;

	@Autowired
	BrandingBootstrapThemeResolver resolver;

	@Autowired
	MenuService menuService;

	@Autowired
	ProductService productService;

	/**
	 * Held as Object because ReflectionTestUtils.getField returns Object; restoreSettings writes
	 * it back unchanged.
	 */
	Object productCode;

	@BeforeEach
	void unlicensed() {
		productCode = ReflectionTestUtils.getField(productService, "productCode");
		// These asserts guard the premise: with this code the product needs a licence, and
		// branding is off.
		ReflectionTestUtils.setField(productService, "productCode", "SPRTCLBCK");
		assertTrue(productService.isRevenueGenerating());
		assertFalse(features.isEnabled(BrandConfiguration.BRANDING));
	}

	@AfterEach
	void restoreSettings() {
		// Saves a freshly made default configuration, so a logo or theme saved by one test does
		// not reach the next.
		brandDb.saveObject(templateService.newObject(BrandConfiguration.class));
		ReflectionTestUtils.setField(productService, "productCode", productCode);
	}

	/**
	 * Reads the stored configuration, sets logo, favicon and theme, and saves it; its other fields
	 * keep their stored values.
	 */
	private BrandConfiguration save(String logo, String favicon, BootstrapTheme theme) {
		var config = brandDb.getObject(BrandConfiguration.class);
		config.setLogo(logo);
		config.setFavicon(favicon);
		config.setDefaultTheme(theme);
		brandDb.saveObject(config);
		return config;
	}

	@Test
	void theSettingsAreSavedAndTheirStylesheetServedButNotLinkedWhileUnlicensed() throws Exception {
		var browser = new Browser(port);
		browser.signIn("admin", ProgramTest.ADMIN_PASSWORD);
		// The settings page is locked while unlicensed; the objects API saves the settings.
		var saved = browser.postJson("/app/api/objects/branding", "{\"brandCss\":\"body{color:#123456}\",\"defaultTheme\":\"DARK\"}");
		assertEquals(200, saved.statusCode(), saved.body());

		// The stylesheet is served even while unlicensed, with a CSS content type and max-age=600,
		// but the about page below does not link it.
		var css = browser.get("/app/brand/brand.css");
		assertEquals(200, css.statusCode());
		assertEquals("body{color:#123456}", css.body());
		assertTrue(css.headers().firstValue("Content-Type").orElse("").startsWith("text/css"));
		assertTrue(css.headers().firstValue("Cache-Control").orElse("").contains("max-age=600"));

		var page = browser.get("/app/ui/about");
		assertEquals(200, page.statusCode());
		assertFalse(page.body().contains("/app/brand/brand.css"));
	}

	@Test
	void whileUnlicensedTheThemeIsDefaultAndTheMenuEntryHidden() {
		save(null, null, BootstrapTheme.DARK);

		// The saved DARK theme is ignored, and the resolver gives DEFAULT.
		assertEquals(BootstrapTheme.DEFAULT, resolver.getTheme());
		assertTrue(menuService.getMenus().stream().noneMatch(m -> MENU_UUID.equals(m.getUuid())));
	}

	@Test
	void whileUnlicensedTheHeaderIsUntouchedAndTheThemePickerRemoved() throws Exception {
		save("data:image/png;base64,AAAA", "data:image/png;base64,BBBB", BootstrapTheme.DARK);
		Document doc = Jsoup.parse("<html><head></head><body><header jad:id=\"header\"><img id=\"logo\" src=\"/logo.png\"></header>"
				+ "<div id=\"bootstrapEnabled\"></div><div id=\"themeDropdown\"></div></body></html>");
		// Page is built from a lambda here, returning "test".
		Page page = () -> "test";

		// The calls go start, header, end. Through each, the header keeps its jad:id, the logo
		// keeps /logo.png, and no icon link is added, although a logo and favicon are saved.
		extender.processStart(doc, "test", page);
		assertEquals("header", doc.selectFirst("header").attr("jad:id"));

		header.process(doc, doc.selectFirst("header"), page);
		assertEquals("/logo.png", doc.getElementById("logo").attr("src"));
		assertNull(doc.selectFirst("link[rel=icon]"));

		extender.processEnd(doc, "test", page);
		// The end step removes the theme dropdown and adds no brand.css link.
		assertNull(doc.getElementById("themeDropdown"));
		assertNull(doc.selectFirst("link[href=/app/brand/brand.css]"));
	}

	@Test
	void theProductLogoIsTheBrandLogoAndThereIsNoneWithoutOne() {
		// With no logo stored after the reset, getProductLogo throws
		// UnsupportedOperationException. Once a logo is saved, it returns that data URI as given,
		// even while unlicensed.
		assertThrows(UnsupportedOperationException.class, extender::getProductLogo);
		save("data:image/png;base64,AAAA", null, BootstrapTheme.DEFAULT);
		assertEquals("data:image/png;base64,AAAA", extender.getProductLogo());
	}
}
