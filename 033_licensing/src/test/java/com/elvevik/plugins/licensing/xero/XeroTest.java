package com.elvevik.plugins.licensing.xero;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.elvevik.api.app.Browser;
import com.elvevik.api.app.ProgramTest;
import com.elvevik.api.db.SingletonObjectDatabase;
import com.elvevik.api.db.TenantAwareObjectDatabase;
import com.elvevik.api.template.TemplateService;
import com.elvevik.plugins.crm.CustomerService;
import com.elvevik.plugins.licensing.products.GenericProduct;
import com.elvevik.plugins.licensing.products.ProductGroupService;
import com.elvevik.plugins.orders.Order;
import com.elvevik.plugins.orders.OrderService;
import com.elvevik.plugins.orders.OrderState;
import com.elvevik.plugins.orders.Vendor;
import com.elvevik.plugins.orders.currency.Currency;
import com.elvevik.plugins.orders.OrderFixtures;

import java.util.Date;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.test.util.ReflectionTestUtils;

import stubs.xero.XeroStandIn;

/**
 * Posting an order's invoice to Xero (here its stand-in, reached through the settings
 * elvevik.xero.identityUrl and elvevik.xero.url).
 */
@ProgramTest
class XeroTest {

	@LocalServerPort
	int port;

	@Autowired
	TemplateService templateService;

	@Autowired
	OrderService orderService;

	@Autowired
	CustomerService customerService;

	@Autowired
	TenantAwareObjectDatabase<Vendor> vendors;

	@Autowired
	TenantAwareObjectDatabase<Currency> currencies;

	@Autowired
	SingletonObjectDatabase<XeroConfiguration> configuration;

	@Autowired
	XeroAccountingService xeroService;

	@Autowired
	ProductGroupService productService;

	XeroStandIn xero;

	@AfterEach
	void stop() {
		System.clearProperty("elvevik.xero.url");
		ReflectionTestUtils.setField(xeroService, "TOKEN_SERVER_URL", "https://identity.xero.com/connect/token");
		var config = configuration.getObject(XeroConfiguration.class);
		config.setEnabled(false);
		configuration.saveObject(config);
		xero.stop();
	}

	@Test
	void anOrdersInvoiceIsPostedWithItsCustomerAndLines() throws Exception {
		xero = XeroStandIn.start(0);
		System.setProperty("elvevik.xero.url", xero.getUrl());
		ReflectionTestUtils.setField(xeroService, "TOKEN_SERVER_URL", xero.getUrl() + "/connect/token");
		var config = configuration.getObject(XeroConfiguration.class);
		config.setEnabled(true);
		configuration.saveObject(config);

		OrderFixtures.defaultCurrency(currencies, templateService);
		var vendor = templateService.newObject(Vendor.class);
		vendor.setName("Vendor " + UUID.randomUUID());
		vendor.setCompanyName("Seller Ltd");
		vendor.setClientId("client");
		vendor.setClientSecret("secret");
		vendors.saveOrUpdate(vendor);
		var customer = OrderFixtures.buyer(customerService);
		var order = templateService.newObject(Order.class);
		order.setVendor(vendor);
		order.setCustomer(customer);
		order.setState(OrderState.QUOTED);
		order.setEffectiveDate(new Date());
		var product = templateService.newObject(GenericProduct.class);
		product.setName("Widget");
		// A four-character random suffix keeps product codes distinct across runs against the same
		// database; the invoice line must later carry this exact code.
		product.setCode("WIDGET" + UUID.randomUUID().toString().substring(0, 4));
		product.setProductVendor(vendor);
		productService.saveOrUpdate(product);
		// Adds two units at 50 each, which the final assertions expect as Quantity 2 and
		// UnitAmount 50 on the invoice's first line.
		orderService.addToOrder(order, product.getCode(), "Widget", "A fine widget", 2, 50d, false, 12);
		orderService.saveOrUpdate(order);

		var browser = new Browser(port);
		browser.signIn("admin", ProgramTest.ADMIN_PASSWORD);
		// The endpoint answers with a redirect instead of a body, so success is judged by the 302
		// status and its target.
		var res = browser.get("/app/api/xero/postInvoice/" + order.getUuid());
		assertEquals(302, res.statusCode(), res.body());
		// The Location header may be absolute, so scheme and host are stripped and only the path
		// is compared.
		assertEquals("/app/ui/search/orders", res.headers().firstValue("Location").orElseThrow().replaceAll("^https?://[^/]+", ""));

		assertEquals(1, xero.invoices().size());
		var invoice = xero.invoices().get(0);
		assertEquals("ACCREC", invoice.path("Type").asText());
		assertEquals("AUTHORISED", invoice.path("Status").asText());
		assertEquals(customer.getName(), invoice.path("Contact").path("Name").asText());
		// No currency is set on the order here, yet the invoice is expected in GBP.
		assertEquals("GBP", invoice.path("CurrencyCode").asText());
		var line = invoice.path("LineItems").get(0);
		assertEquals(2d, line.path("Quantity").asDouble());
		assertEquals(50d, line.path("UnitAmount").asDouble());
		assertEquals("OUTPUT2", line.path("TaxType").asText());
		assertEquals(product.getCode(), line.path("ItemCode").asText());
	}
}
