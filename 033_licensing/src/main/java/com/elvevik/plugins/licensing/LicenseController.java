/*
 * HTTP endpoints for the licensing plugin: registering deployed instances and returning their
 * keys, sending customers to a Stripe billing portal, starting purchase and renewal checkouts, and
 * downloading license keys. Both registration endpoints run in a system context and first reject
 * unknown product codes. Checkout-starting endpoints save a return URL, taken from the Referer
 * header when none is given, in the session under checkoutReturnTo, then finish by throwing
 * UriRedirect rather than returning. Stripe endpoints find a StripeAccount, open a portal session
 * with the vendor's private key and redirect there, and they turn any failure into a PageRedirect
 * to an ErrorPage.
 */
package com.elvevik.plugins.licensing;

import static com.elvevik.api.db.SearchField.eq;
import static org.springframework.web.bind.annotation.RequestMethod.GET;
import static org.springframework.web.bind.annotation.RequestMethod.POST;

import com.elvevik.api.app.AutowiredExtension;
import com.elvevik.api.db.TenantAwareObjectDatabase;
import com.elvevik.api.entity.ObjectException;
import com.elvevik.api.entity.ObjectService;
import com.elvevik.api.json.ResourceStatus;
import com.elvevik.api.permissions.AuthenticatedContext;
import com.elvevik.api.permissions.AuthenticatedController;
import com.elvevik.api.repository.RepositoryException;
import com.elvevik.api.servlet.PluginController;
import com.elvevik.api.servlet.Request;
import com.elvevik.api.ui.ErrorPage;
import com.elvevik.api.ui.PageRedirect;
import com.elvevik.api.ui.UriRedirect;
import com.elvevik.plugins.crm.accounts.CRMUserDatabase;
import com.elvevik.plugins.licensing.instances.DeployedInstance;
import com.elvevik.plugins.licensing.instances.DeployedInstanceService;
import com.elvevik.plugins.licensing.products.LicensedProduct;
import com.elvevik.plugins.licensing.products.ProductGroupService;
import com.elvevik.plugins.orders.Order;
import com.elvevik.plugins.orders.OrderService;
import com.elvevik.plugins.orders.OrderState;
import com.elvevik.plugins.orders.stripe.StripeAccount;
import com.elvevik.utils.Utils;
import com.stripe.model.billingportal.Session;
import com.stripe.net.RequestOptions;
import com.stripe.param.billingportal.SessionCreateParams;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Objects;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.lang.model.UnknownEntityException;

import org.apache.commons.lang.StringUtils;
import org.pf4j.Extension;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

@Extension
@Controller
public class LicenseController extends AuthenticatedController implements PluginController  {

	/**
	 * Session attribute key under which the purchase-options endpoint stores the instance being
	 * bought for, so later checkout pages can read it from the session.
	 */
	public static final String USER_INSTANCE = "userInstance";
	
	@Autowired
	private DeployedInstanceService instanceService;
	
	@Autowired
	private ProductGroupService productService;
	
	@Autowired
	private LicenseService licenseService;
	
	@AutowiredExtension
	private OrderService orderService;
	
	@Autowired
	private ObjectService objectService;
	
	/**
	 * Stores the link between a vendor, a customer and that customer's Stripe id, which every
	 * portal session needs.
	 */
	@Autowired
	private TenantAwareObjectDatabase<StripeAccount> stripeAccounts;
	
	@AutowiredExtension
	private CRMUserDatabase userDatabase;
	
	/**
	 * Registers or finds the instance, then attaches the calling account using the fingerprint,
	 * nonce and signature, and only then reads the key. The key is returned as plain text, not
	 * JSON.
	 */
	@RequestMapping(value = "/app/api/license/latest", method = {POST, GET}, produces = MediaType.TEXT_PLAIN_VALUE)
	@ResponseBody
	@ResponseStatus(HttpStatus.OK)
	@AuthenticatedContext(system = true)
	public String registerInstance(HttpServletRequest request, 
			@RequestParam String uuid,
			@RequestParam String productCode,
			@RequestParam String companyName,
			@RequestParam String userName,
			@RequestParam String userEmail,
			@RequestParam String fingerprint,
			@RequestParam Long nonce,
			@RequestParam String signature) throws RepositoryException, UnknownEntityException, ObjectException, FileNotFoundException {
		
		checkProduct(productCode);
		
		var instance = instanceService.registerOrGetInstance(uuid, productCode, companyName, userName, userEmail);
		instanceService.attachAccountToInstance(instance, productCode, userName, userEmail, fingerprint, nonce, signature);
		return instance.getLicenseKey();	
	}
		

	/**
	 * A product code that the product service cannot resolve ends the request with
	 * FileNotFoundException before any instance is created.
	 */
	private void checkProduct(String productCode) throws FileNotFoundException {
		if(productService.getProduct(productCode) == null) {
			throw new FileNotFoundException();
		}
	}
	
	/**
	 * Same registration as the plain-text endpoint but without attaching an account, so no
	 * fingerprint or signature is needed. It returns the wrapped public view.
	 */
	@RequestMapping(value = "/app/api/register", method = {POST, GET}, produces = MediaType.APPLICATION_JSON_VALUE)
	@ResponseBody
	@ResponseStatus(HttpStatus.OK)
	@AuthenticatedContext(system = true)
	public ResourceStatus<DeployedInstancePublicView> registerInstance(HttpServletRequest request, 
			@RequestParam String uuid,
			@RequestParam String productCode,
			@RequestParam String companyName,
			@RequestParam String userName,
			@RequestParam String userEmail) throws RepositoryException, UnknownEntityException, ObjectException, FileNotFoundException {
		
		checkProduct(productCode);
		
		return new ResourceStatus<>(new DeployedInstancePublicView(instanceService.registerOrGetInstance(uuid, productCode, companyName, userName, userEmail)));	
	}
		
		
	/**
	 * Uses the vendor and customer of the instance's current order, not the instance's own
	 * customer, to find the Stripe account. An instance without a customer or a current order
	 * fails the checks, and those errors, like any other failure, become an error page.
	 */
	@RequestMapping(value = "/app/api/stripe/manage", method = POST)
	public void customerSubscription(HttpServletRequest request, HttpServletResponse response, 
			@RequestParam String returnTo,
			@RequestParam String uuid) throws FileNotFoundException {
		
		try {
			var instance = (DeployedInstance) instanceService.getObjectByUUID(uuid);
			if(Objects.isNull(instance.getCustomer()))
				throw new IllegalStateException("Instance is not connected to a customer!");
			if(Objects.isNull(instance.getCurrentOrder()))
				throw new IllegalStateException("Instance does not have a current order!");
			
			var currentOrder = (Order) objectService.objectFromReference(instance.getCurrentOrder(), Order.class);
			var vendor = currentOrder.getVendor();
			var customer = currentOrder.getCustomer();
			
			// The API key comes from the order's vendor, so each vendor's portal session is
			// created against that vendor's own Stripe account.
			var options = RequestOptions.builder().setApiKey(vendor.getStripePrivateKey()).build();
					
			// Matches on both vendor and customer, because one customer may hold a Stripe account
			// with more than one vendor.
			var acct = stripeAccounts.get(StripeAccount.class, eq("vendor.uuid", vendor.getUuid()), eq("customer.uuid", customer.getUuid()));
			var params = new SessionCreateParams.Builder().
					setReturnUrl(returnTo)
					.setCustomer(acct.getStripeId()).build();
			var portalSession = Session.create(params, options);
			response.sendRedirect(portalSession.getUrl());
		} catch(Throwable e) {
			throw new PageRedirect(new ErrorPage(e));
		}
	}
	
	/**
	 * POST form of the customer portal redirect; it differs from the GET form only in taking the
	 * uuid as a parameter instead of from the path.
	 */
	@RequestMapping(value = "/app/api/stripe/customer", method = POST)
	public void customerSubscriptionPost(HttpServletRequest request, HttpServletResponse response, 
			@RequestParam(required = false) String returnTo,
			@RequestParam String uuid) throws FileNotFoundException {
		
		redirectToStripe(uuid, returnTo);
	}
	
	@RequestMapping(value = "/app/api/stripe/customer/{uuid}", method = GET)
	public void customerSubscriptionGet(HttpServletRequest request, HttpServletResponse response, 
			@RequestParam(required = false) String returnTo,
			@PathVariable String uuid) throws FileNotFoundException {
		
		redirectToStripe(uuid, returnTo);
	}

	/**
	 * Here uuid is a customer UUID, and the account is found by customer alone, with the vendor
	 * key taken from that account. The redirect goes through the thread-bound response because no
	 * response object is passed in.
	 */
	private void redirectToStripe(String uuid, String returnTo) {
		try {
			/*
			 * The return to parameter is optional, default to the base URL of the current request
			 */
			if(StringUtils.isBlank(returnTo)) {
				returnTo = Utils.getBaseURL(Request.get().getRequestURL().toString());
			}
			var acct = stripeAccounts.get(StripeAccount.class, eq("customer.uuid", uuid));
			var options = RequestOptions.builder().setApiKey(acct.getVendor().getStripePrivateKey()).build();		
			var params = new SessionCreateParams.Builder().
					setReturnUrl(returnTo)
					.setCustomer(acct.getStripeId()).build();
			var portalSession = Session.create(params, options);
			Request.response().sendRedirect(portalSession.getUrl());
		} catch(Throwable e) {
			throw new PageRedirect(new ErrorPage(e));
		}
	}
	
	/**
	 * Same as redirectToStripe except that no return URL is set on the portal session.
	 */
	@RequestMapping(value = "/app/api/stripe/subscriptions/{uuid}", method = GET)
	public void customerSubscriptions2(HttpServletRequest request, HttpServletResponse response, 
			@PathVariable String uuid) throws FileNotFoundException {
		
		try {
			var acct = stripeAccounts.get(StripeAccount.class, eq("customer.uuid", uuid));
			var options = RequestOptions.builder().setApiKey(acct.getVendor().getStripePrivateKey()).build();		
			var params = new SessionCreateParams.Builder().setCustomer(acct.getStripeId()).build();
			var portalSession = Session.create(params, options);
			response.sendRedirect(portalSession.getUrl());
		} catch(Throwable e) {
			throw new PageRedirect(new ErrorPage(e));
		}
	}
	
	/**
	 * Only a null returnTo falls back to Referer. After both session attributes are set, it
	 * redirects to the product editions page. For example, with code and terms absent, an instance
	 * product code P and first chargeable term T, it goes to /app/ui/product-editions/P/T. Both
	 * fallback values are computed even when code and terms are given, because they are method
	 * arguments, so an instance product with no chargeable terms makes next() throw either way.
	 */
	@RequestMapping(value = "/app/api/purchaseOptions", method = {POST, GET})
	public void registerInstance(
			@RequestParam(required = false) String returnTo,
			@RequestParam String uuid, 
			@RequestParam(required = false) String code, 
			@RequestParam(required = false) String terms
		) throws RepositoryException, UnknownEntityException, ObjectException {
		
		if(Objects.isNull(returnTo)) {
			returnTo = Request.get().getHeader("Referer");
		}
		Request.get().getSession().setAttribute("checkoutReturnTo", returnTo);
		var instance = (DeployedInstance) instanceService.getObjectByUUID(uuid);		
		Request.get().getSession().setAttribute(USER_INSTANCE, instance);
		throw new UriRedirect("/app/ui/product-editions/" + StringUtils.defaultIfEmpty(code, instance.getProduct().getCode()) + "/" + StringUtils.defaultIfEmpty(terms, productService.getChargableTerms((LicensedProduct) instance.getProduct()).iterator().next().getCode()));		
	}
	
	
	/**
	 * The return URL is stored before the order is checked, so a rejected order still leaves
	 * checkoutReturnTo in the session. Passing true marks the renewal as a reseller renewal, and
	 * the new order starts as QUOTED before the user is sent to review it.
	 */
	@RequestMapping(value = "/app/api/renewResellerOrder/{uuid}", method = {POST, GET})
	public void renewResellerOrder(
			@RequestParam(required = false) String returnTo,
			@PathVariable String uuid
		) throws RepositoryException, UnknownEntityException, ObjectException {
		
		if(Objects.isNull(returnTo)) {
			returnTo = Request.get().getHeader("Referer");
		}
		Request.get().getSession().setAttribute("checkoutReturnTo", returnTo);
		var order = (Order) orderService.getObjectByUUID(uuid);		
		if(!order.isResellerOrder())
			throw new IllegalStateException("Order " + order.getOrderReference() + " is not a reseller order!");
		
		// A total of zero or less is refused, so only orders that were paid for can be renewed.
		if(order.getTotal() <= 0)
			throw new IllegalStateException("Order " + order.getOrderReference() + " cannot be renewed because it has no cost!");
		
		var renewal = licenseService.createRenewal(order, true, OrderState.QUOTED);
		throw new UriRedirect("/app/ui/checkout-review/" + renewal.getUuid());		
	}
	
	/**
	 * Unlike the reseller variant, this needs a completed order and does not check the reseller
	 * flag, and it calls createRenewal with false.
	 */
	@RequestMapping(value = "/app/api/renewOrder/{uuid}", method = {POST, GET})
	public void renewOrder(
			@RequestParam(required = false) String returnTo,
			@PathVariable String uuid
		) throws RepositoryException, UnknownEntityException, ObjectException {
		
		if(Objects.isNull(returnTo)) {
			returnTo = Request.get().getHeader("Referer");
		}
		Request.get().getSession().setAttribute("checkoutReturnTo", returnTo);
		var order = (Order) orderService.getObjectByUUID(uuid);		
		if(!order.isCompleted())
			throw new IllegalStateException("Order " + order.getOrderReference() + " cannot be renewed because it has not been completed!");		
		if(order.getTotal() <= 0)
			throw new IllegalStateException("Order " + order.getOrderReference() + " cannot be renewed because it has no cost!");
		
		var renewal = licenseService.createRenewal(order, false, OrderState.QUOTED);
		throw new UriRedirect("/app/ui/checkout-review/" + renewal.getUuid());
	}
		
	/**
	 * Passes nulls for every optional value, so the return URL comes from Referer and the product
	 * code and terms from the instance.
	 */
	@RequestMapping(value = "/app/api/purchaseOptions/{uuid}", method = GET)
	public void registerFromInstance(@PathVariable String uuid) throws RepositoryException, UnknownEntityException, ObjectException {
		registerInstance(null, uuid, null, null);
	}
	
	/**
	 * A single license is sent as a text file, and any other count, including zero, is sent as a
	 * zip, so an order with no licenses yields an empty archive. Both forms write straight to the
	 * current response, and both file names use the order's name.
	 */
	@RequestMapping(value = "/app/api/download/order/{uuid}", method = GET, produces = "application/octetstream" )
	@ResponseBody
	public void downloadOrderLicenses(
			@PathVariable String uuid) throws RepositoryException, UnknownEntityException, ObjectException, IOException {

		var order = (Order) orderService.getObjectByUUID(uuid);
		var licenses = licenseService.getLicensesForOrder(order);
		
		if(licenses.size() == 1) {
			Request.response().setHeader("Content-Disposition", String.format("attachment; filename=\"license-%s.txt\"", order.getName()));	
			// Content-Length is set from the UTF-8 byte count, which is larger than the character
			// count when the key holds multi-byte characters.
			var key = licenses.iterator().next().getKey().getBytes("UTF-8");
			Request.response().setContentLength(key.length);
			Request.response().getOutputStream().write(key);
		} else {
			Request.response().setHeader("Content-Disposition", String.format("attachment; filename=\"license-%s.zip\"", order.getName()));
			writeToZip(Request.response().getOutputStream(), licenses);
		}		
	}
	
	/**
	 * Entries are numbered from 1 and named from the product name, lower-cased with spaces turned
	 * into hyphens, so a first license for product "Pro Edition" becomes 1-pro-edition.txt. The
	 * counter keeps names unique when two licenses share a product. Closing the zip stream at the
	 * end of the try also closes the stream passed in.
	 */
	public void writeToZip(OutputStream out, Collection<License> licenses) throws FileNotFoundException, IOException {
		try (ZipOutputStream zos = new ZipOutputStream(out, StandardCharsets.UTF_8)) {
			int count = 1;
			for (var license : licenses) {
				String fileName = String.format("%d-%s.txt", count++, license.getProduct().getName().toLowerCase().replace(" ", "-"));
				ZipEntry entry = new ZipEntry(fileName);
				zos.putNextEntry(entry);
				byte[] data = license.getKey().getBytes(StandardCharsets.UTF_8);
				zos.write(data);
				zos.closeEntry();
			}
		}
	}
	
	/**
	 * Returns the key as the response body, with the file name built from the name held in the
	 * license's order reference.
	 */
	@RequestMapping(value = "/app/api/download/license/{uuid}", method = GET, produces = "application/octetstream" )
	@ResponseBody
	public String downloadLicense(
			@PathVariable String uuid) throws RepositoryException, UnknownEntityException, ObjectException {

		var license = (License) licenseService.getObjectByUUID(uuid);
		Request.response().setHeader("Content-Disposition", String.format("attachment; filename=\"license-%s.txt\"", license.getOrder().getName()));
		return license.getKey();
	}

}
