/*
 * Checks that four product beans are registered by product code, that ProductService reports
 * SSH_PROXY_ONPREM, and that the about page shows the matching product heading and the application
 * version.
 */
package com.elvevik.plugins.securenode.product;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elvevik.api.app.ApplicationVersion;
import com.elvevik.api.app.App;
import com.elvevik.api.app.Browser;
import com.elvevik.api.app.ProgramTest;
import com.elvevik.api.product.Product;
import com.elvevik.api.product.ProductService;

import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.server.LocalServerPort;

@ProgramTest
class ProductTest {

	@LocalServerPort
	int port;

	@Autowired
	ProductService productService;

	@Test
	void productChosenBySettingIsShownOnTheAboutPage() throws Exception {
		// containsAll allows further products beyond these four codes.
		assertTrue(App.beans(Product.class).stream().map(Product::getProductCode).collect(Collectors.toSet())
				.containsAll(Set.of("SNODE", "SSHPROXY", "SPRTCLBCK", "VMSEE")));
		// The page check below depends on this id, which is read as configured for the test
		// program.
		assertEquals(ProductService.ProductId.SSH_PROXY_ONPREM, productService.getProductId());

		var browser = new Browser(port);
		browser.signIn("admin", ProgramTest.ADMIN_PASSWORD);
		var about = browser.get("/app/ui/about").body();
		// The page body is passed as the failure message, so a mismatch shows which heading was
		// rendered.
		assertTrue(about.contains("<h1 id=\"productName\">SSH Proxy</h1>"), about);
		assertTrue(about.contains(ApplicationVersion.getVersion()));
	}
}
