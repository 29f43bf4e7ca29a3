/*
 * HTTP endpoints of the messaging plugin. The SMS, call, account and email endpoints hand their
 * parameters, including signature, nonce, account, name and product, to MessagingService. Any
 * thrown failure becomes a JSON status with success false and the exception message, so callers
 * get a body instead of an error status. smsPurchase builds a checkout order for a bundle of
 * credits priced from MessagingConfiguration and ends in a redirect. blockAddress runs under the
 * system context. The chart endpoints run in the caller's user context and cache
 * MessagingService's chart lists per day.
 */
package com.elvevik.plugins.messaging;

import com.elvevik.api.app.AutowiredExtension;
import com.elvevik.api.cache.CacheService;
import com.elvevik.api.charts.BarChartDateLongValue;
import com.elvevik.api.db.SingletonObjectDatabase;
import com.elvevik.api.entity.ObjectService;
import com.elvevik.api.ip.IPResolutionService;
import com.elvevik.api.json.EntityStatus;
import com.elvevik.api.json.RequestStatus;
import com.elvevik.api.json.RequestStatusImpl;
import com.elvevik.api.json.ResourceStatus;
import com.elvevik.api.permissions.AccessDeniedException;
import com.elvevik.api.permissions.AuthenticatedController;
import com.elvevik.api.servlet.PluginController;
import com.elvevik.api.servlet.Request;
import com.elvevik.api.session.UnauthorizedException;
import com.elvevik.api.ui.UriRedirect;
import com.elvevik.plugins.amcharts.BarChartLongValue;
import com.elvevik.plugins.licensing.instances.DeployedInstanceService;
import com.elvevik.plugins.orders.Order;
import com.elvevik.plugins.orders.OrderLineItem;
import com.elvevik.plugins.orders.OrderService;
import com.elvevik.plugins.orders.OrderState;
import com.elvevik.plugins.orders.PaymentTerms;
import com.elvevik.plugins.orders.checkout.CustomerWizard;
import com.elvevik.plugins.orders.currency.Currency;
import com.elvevik.plugins.orders.currency.CurrencyService;
import com.elvevik.utils.Utils;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.pf4j.Extension;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.threeten.bp.Duration;

@Extension
@Controller
public class MessagingController extends AuthenticatedController implements PluginController {

	static Logger log = LoggerFactory.getLogger(MessagingController.class);

	@Autowired
	private MessagingService messagingService;
	
	@Autowired
	private SingletonObjectDatabase<MessagingConfiguration> messageConfig;
	
	@AutowiredExtension
	private DeployedInstanceService instanceService;
	
	@AutowiredExtension
	private OrderService orderService;
	
	@Autowired
	private IPResolutionService ipService;
	
	@AutowiredExtension
	private CurrencyService currencyService;
	
	@AutowiredExtension
	private CustomerWizard customerWizard;
	
	@Autowired
	private CacheService cacheService;
	
	@Autowired
	private ObjectService objectService;
	
	@RequestMapping(value = "/sms", produces = MediaType.APPLICATION_JSON_VALUE, method = { RequestMethod.POST, RequestMethod.GET })
	@ResponseBody
	@PostMapping
	public RequestStatus sendSMS(HttpServletRequest request, HttpServletResponse response,
			
			@RequestParam String message,
			@RequestParam String signature,
			@RequestParam long nonce,
			@RequestParam String account,
			@RequestParam String product,
			@RequestParam String name,
			@RequestParam String phoneNumber) throws IOException, AccessDeniedException, UnauthorizedException {
		
		try {
			// The argument order differs from the request parameters: the phone number comes
			// second and product comes last.
			messagingService.sendSMS(message, phoneNumber, nonce, signature, account, name, product);
			return new RequestStatusImpl(true);
		} catch (Throwable e) {
			// Because the catch takes Throwable, even errors become a failed status. The log line
			// records the parameters and remote address for tracing.
			log.error("Failed to SMS: '{}' product={}, name={}, phone={} account={} ip={} message={}", e.getMessage(), product, name, phoneNumber, account, Request.getRemoteAddress(), message);
			return new RequestStatusImpl(false, e.getMessage());
		}
		
	}
	
	/**
	 * Shares the Java name sendSMS with two other endpoints but is mapped to /call and accepts
	 * only POST. The overloads are told apart by their parameter lists.
	 */
	@RequestMapping(value = "/call", produces = MediaType.APPLICATION_JSON_VALUE, method = RequestMethod.POST )
	@ResponseBody
	@PostMapping
	public RequestStatus sendSMS(HttpServletRequest request, HttpServletResponse response,
			
			@RequestParam String hello,
			@RequestParam String message,
			@RequestParam String code,
			@RequestParam String hangup,
			@RequestParam String signature,
			@RequestParam long nonce,
			@RequestParam String account,
			@RequestParam String product,
			@RequestParam String name,
			@RequestParam String phoneNumber) throws IOException, AccessDeniedException, UnauthorizedException {
		
		try {
			// Forwards hello, message, code and hangup as given, together with the phone number,
			// to MessagingService.callPhone.
			messagingService.callPhone(hello, message, code, phoneNumber, hangup, nonce, signature, account, name, product);
			return new RequestStatusImpl(true);
		} catch (Throwable e) {
			log.error("Failed to call", e);
			return new RequestStatusImpl(false, e.getMessage());
		}
		
	}
	
	/**
	 * Returns the account's SMSCredits from MessagingService wrapped in an EntityStatus, with a
	 * purchase link in the message field.
	 */
	@RequestMapping(value = "/account", produces = MediaType.APPLICATION_JSON_VALUE, method = { RequestMethod.GET, RequestMethod.POST })
	@ResponseBody
	@PostMapping
	public EntityStatus<SMSCredits> sendSMS(HttpServletRequest request, HttpServletResponse response,

			@RequestParam String signature,
			@RequestParam long nonce,
			@RequestParam String account,
			@RequestParam String product,
			@RequestParam String name) throws IOException, AccessDeniedException, UnauthorizedException {
		
		try {
			var status =  new EntityStatus<>(messagingService.getAccount(nonce, signature, account, name, product));
			// The message holds the base of the current request URL with /smsPurchase appended,
			// which this controller maps for buying credits.
			status.setMessage(Utils.getBaseURL(Request.get().getRequestURL().toString()) + "/smsPurchase");
			return status;
		} catch (Throwable e) {
			// Unlike the other endpoints, a failure here is not logged.
			return new EntityStatus<>(false, e.getMessage());
		}
		
	}
	
	@RequestMapping(value = "/email", produces = MediaType.APPLICATION_JSON_VALUE, method = RequestMethod.POST )
	@ResponseBody
	@PostMapping
	public RequestStatus sendEmail(HttpServletRequest request, HttpServletResponse response,
			
			@RequestParam String subject,
			@RequestParam String body,
			@RequestParam String signature,
			@RequestParam long nonce,
			@RequestParam String account,
			@RequestParam String name,
			@RequestParam String product,
			@RequestParam String emailAddresses,
			@RequestParam(required = false) String replyToName,
			@RequestParam(required = false) String replyToEmail) throws IOException, AccessDeniedException, UnauthorizedException {
		
		try {
			// replyToName and replyToEmail are optional and reach the service as null when absent.
			// emailAddresses is passed on as one string without being split here.
			messagingService.sendEmail(subject, body, nonce, signature, account, name, product, emailAddresses, replyToName, replyToEmail);
			return new RequestStatusImpl(true);
		} catch (Throwable e) {
			log.error("Sending email failed", e);
			return new RequestStatusImpl(false, e.getMessage());
		}
		
	}
	
	/**
	 * Builds an unpaid order for quantity messaging credits, 1000 when omitted. It stashes the
	 * order through the object service and redirects to its checkout review page by throwing
	 * UriRedirect, so the method never returns normally.
	 */
	@RequestMapping(value = "/smsPurchase", produces = MediaType.APPLICATION_JSON_VALUE, method = { RequestMethod.POST, RequestMethod.GET } )
	@PostMapping
	public void setupSMSPurchase(HttpServletRequest request, HttpServletResponse response,
								@RequestParam String account,
								@RequestParam(required = false) String returnTo, 
								@RequestParam(required = false, defaultValue = "1000") int quantity) throws IOException, AccessDeniedException, UnauthorizedException {
		
		// account is the UUID of a deployed instance. Its product supplies the order's vendor, and
		// its current order, if there is one, supplies the customer.
		var instance = instanceService.getObjectByUUID(account);
		Currency currency = null;
		try {
			// The currency comes from the country that the caller's IP address resolves to. Any
			// failure in the lookup or the currency mapping falls back to the default currency.
			var loc = ipService.resolveIPAddress(Request.getRemoteAddress());
			currency = currencyService.getCurrencyForCountry(loc.getCountry_code());
		} catch(Throwable e) {
			log.info("Failed to lookup IP address {}", Request.getRemoteAddress());
			currency = currencyService.getDefaultCurrency();
		}
		
		var order = new Order();
		order.setUuid(UUID.randomUUID().toString());
		order.setState(OrderState.CHECKOUT);
		order.setInvoiced(true);
		order.setTerms(PaymentTerms.IMMEDIATE);
		order.setCurrency(currency);
		order.setVendor(instance.getProduct().getProductVendor());
		
		if(Objects.nonNull(instance.getCurrentOrder())) {
			// The customer is read from the stored order loaded by UUID, not from the instance's
			// embedded order object.
			var customer = orderService.getObjectByUUID(instance.getCurrentOrder().getUuid()).getCustomer(); 
			order.setCustomer(customer);
		}
		
		order.setInvoiced(true);
		order.setState(OrderState.CHECKOUT);
		order.setTerms(PaymentTerms.IMMEDIATE);

		var item = new OrderLineItem();
		item.setUuid(UUID.randomUUID().toString());
		item.setProductName("Messaging Credits");
		// The whole bundle is a single line item with quantity 1. The credit count lives only in
		// the product code and description, for example SMS/1000 and "1000 Messaging Credits".
		item.setProductCode(String.format("SMS/%d", quantity));
		item.setQuantity(1L);
		item.setPrice(generateSMSPrice(order.getCurrency(), quantity));
		item.setDescription(String.format("%d Messaging Credits", quantity));
		order.setItems(Arrays.asList(item));
		// Referencing the instance UUID ties the order to the account that is buying the credits.
		order.getReferences().add(instance.getUuid());
		
		// The order is stashed, not saved, and the redirect below addresses it through the same
		// UUID.
		objectService.stashObject(order);
		
		// An explicit returnTo takes priority, otherwise the Referer header is used. When neither
		// is present, no return address is put into the session.
		if(Objects.isNull(returnTo)) {
			returnTo = request.getHeader("Referer");
		}
		if(Objects.nonNull(returnTo)) {
			Request.get().getSession().setAttribute("checkoutReturnTo", returnTo);
		}
		
		// The redirect is signalled by throwing UriRedirect, so nothing after this line runs.
		throw new UriRedirect("/app/ui/checkout-review/" + order.getUuid());
	}

	/**
	 * Computes the price of count credits in the given currency as creditPrice times count times
	 * the exchange rate, then applies Utils.round. With creditPrice 0.02, 1000 credits and rate
	 * 1.1 the product is 22.0 before rounding. creditPrice is unboxed, so it must be set in the
	 * configuration.
	 */
	private Double generateSMSPrice(Currency currency, int count) {
		var perCredit = messageConfig.getObject(MessagingConfiguration.class).getCreditPrice();
		return Utils.round(perCredit * count * currency.getExchangeRate());
	}

	@RequestMapping(value = "/block/{emailAddress}", produces = MediaType.APPLICATION_JSON_VALUE, method = RequestMethod.GET )
	@ResponseStatus(code = HttpStatus.OK)
	public @ResponseBody RequestStatus blockAddress(HttpServletRequest request, HttpServletResponse response, @PathVariable String emailAddress) throws IOException, AccessDeniedException, UnauthorizedException {
		
		// Blocking runs under the system context instead of a caller's user context.
		// clearUserContext in finally runs whether blocking succeeds or fails.
		setupSystemContext();
		try {
			messagingService.blockEmailAddress(emailAddress);
			return new RequestStatusImpl(true);
		} catch(Throwable e) {
			return new RequestStatusImpl(false, e.getMessage());
		} finally {
			clearUserContext();
		}
	}
	
	@RequestMapping(value = "/app/api/messaging/chart/EMAIL", method = { RequestMethod.GET })
	@ResponseStatus(code = HttpStatus.OK)
	public @ResponseBody ResourceStatus<BarChartDateLongValue[]> generateEmailData(HttpServletRequest request, HttpServletResponse response) throws IOException {
		
		// setupUserContext is called before the try, so the finally block only clears a context
		// that was actually set up.
		setupUserContext(request);
		try {
			// Each chart has its own cache, keyed by Utils.today() and given a one-day lifetime of
			// 86,400,000 ms. On a miss, MessagingService computes the chart and the result is
			// stored, so later calls with the same key reuse it.
			var cache = cacheService.<Date, List<BarChartDateLongValue>> getCacheOrCreate("messagingEmailsChart30", Date.class, List.class, Duration.ofDays(1).toMillis());
			
			var revenue = cache.get(Utils.today());
			if(Objects.isNull(revenue)) {
				revenue = messagingService.generateEmailChart();
				cache.put(Utils.today(), revenue);
			}
			
			return new ResourceStatus<>(revenue.toArray(new BarChartDateLongValue[0]));
		} finally {
			clearUserContext();
		}
	}
	
	@RequestMapping(value = "/app/api/messaging/chart/SMS", method = { RequestMethod.GET })
	@ResponseStatus(code = HttpStatus.OK)
	public @ResponseBody ResourceStatus<BarChartDateLongValue[]> generateSMSData(HttpServletRequest request, HttpServletResponse response) throws IOException {
		
		setupUserContext(request);
		try {
			// Uses the same per-day caching as the email chart, under its own cache name
			// messagingSMSChart30.
			var cache = cacheService.<Date, List<BarChartDateLongValue>> getCacheOrCreate("messagingSMSChart30", Date.class, List.class, Duration.ofDays(1).toMillis());
			
			var revenue = cache.get(Utils.today());
			if(Objects.isNull(revenue)) {
				revenue = messagingService.generateSMSChart();
				cache.put(Utils.today(), revenue);
			}
			
			return new ResourceStatus<>(revenue.toArray(new BarChartDateLongValue[0]));
		} finally {
			clearUserContext();
		}
	}
	
	@RequestMapping(value = "/app/api/messaging/detail/SMS", method = RequestMethod.GET)
	@ResponseStatus(code = HttpStatus.OK)
	public @ResponseBody ResourceStatus<BarChartLongValue[]> generateSMSByHourData(HttpServletRequest request, HttpServletResponse response) throws IOException {
		
		
		setupUserContext(request);
		try {
			// The detailed SMS chart holds BarChartLongValue entries instead of date-valued bars
			// and is cached per day like the others.
			var cache = cacheService.<Date, List<BarChartLongValue>> getCacheOrCreate("messagingSMSChartByHour", Date.class, List.class, Duration.ofDays(1).toMillis());
			
			var revenue = cache.get(Utils.today());
			if(Objects.isNull(revenue)) {
				revenue = messagingService.generateSMSDetailedChart();
				cache.put(Utils.today(), revenue);
			}
			
			return new ResourceStatus<>(revenue.toArray(new BarChartLongValue[0]));
		} finally {
			clearUserContext();
		}
	}
	
	@RequestMapping(value = "/app/api/messaging/detail/EMAIL", method = RequestMethod.GET)
	@ResponseStatus(code = HttpStatus.OK)
	public @ResponseBody ResourceStatus<BarChartLongValue[]> generateEMAILByHourData(HttpServletRequest request, HttpServletResponse response) throws IOException {
		
		
		setupUserContext(request);
		try {
			// Email counterpart of the detailed SMS chart, cached under messagingEMAILChartByHour.
			var cache = cacheService.<Date, List<BarChartLongValue>> getCacheOrCreate("messagingEMAILChartByHour", Date.class, List.class, Duration.ofDays(1).toMillis());
			
			var revenue = cache.get(Utils.today());
			if(Objects.isNull(revenue)) {
				revenue = messagingService.generateEmailDetailedChart();
				cache.put(Utils.today(), revenue);
			}
	
			return new ResourceStatus<>(revenue.toArray(new BarChartLongValue[0]));
		} finally {
			// Clearing in finally removes the user context set up above even when the cache or the
			// service throws.
			clearUserContext();
		}
		
		
	}
}
