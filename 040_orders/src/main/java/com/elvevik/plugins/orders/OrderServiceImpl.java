/*
 * Manages orders through their lifecycle. saveOrUpdate assigns a reference and a currency and
 * recomputes totals through calculateTotals, so every state change below that saves an order also
 * refreshes its figures. Acceptance and completion take invoice numbers from nextInvoiceNumber,
 * which scans every stored order for the highest number; acceptOrder, completeOrder and
 * nextInvoiceNumber share this instance's monitor, so within one instance a number is read and
 * saved before another caller reads the maximum. Renewals copy an order into a new one that
 * supercedes it, and the Stripe subscription callbacks find the renewal or the completed order by
 * subscription id. Mails are built by sendBundleEmail from bundle texts and the tokens of
 * generateData, and the revenue figures count completed or superceded orders within half-open date
 * windows.
 */
package com.elvevik.plugins.orders;

import com.elvevik.api.db.SearchField;
import com.elvevik.api.entity.AbstractUUIDObjectServceImpl;
import com.elvevik.api.entity.ObjectNotFoundException;
import com.elvevik.api.events.EventService;
import com.elvevik.api.i18n.I18nService;
import com.elvevik.api.repository.UUIDReference;
import com.elvevik.api.tenant.TenantService;
import com.elvevik.plugins.crm.Customer;
import com.elvevik.plugins.crm.accounts.CRMUser;
import com.elvevik.plugins.crm.accounts.CRMUserDatabase;
import com.elvevik.plugins.email.EmailAttachment;
import com.elvevik.plugins.email.RecipientHolder;
import com.elvevik.plugins.orders.currency.CurrencyService;
import com.elvevik.plugins.orders.events.OrderCancelledEvent;
import com.elvevik.plugins.orders.events.OrderCompletedEvent;
import com.elvevik.plugins.orders.events.OrderPendingEvent;
import com.elvevik.plugins.templates.MessageContent;
import com.elvevik.plugins.templates.MessageService;
import com.elvevik.utils.ITokenResolver;
import com.elvevik.utils.StaticResolver;
import com.elvevik.utils.Utils;
import com.elvevik.api.entity.AbstractObject;
import com.elvevik.api.template.ObjectTemplate;
import com.openhtmltopdf.pdfboxout.PdfRendererBuilder;
import com.stripe.model.Subscription;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.helper.W3CDom;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Service;

/**
 * Orders: references and totals on save, acceptance, completion with invoice numbers, renewals and
 * Stripe subscription renewals, merging, revenue figures and the order mails. Quotes and invoices
 * are the document page (/app/ui/document/{uuid}) made into PDF.
 */
@Service
public class OrderServiceImpl extends AbstractUUIDObjectServceImpl<Order> implements OrderService {

	static Logger log = LoggerFactory.getLogger(OrderServiceImpl.class);

	/**
	 * These are the states from which acceptOrder and mergeOrders take an order; both turn away an
	 * order in any other state.
	 */
	private static final Set<OrderState> OPEN = Set.of(OrderState.DRAFT, OrderState.CHECKOUT, OrderState.QUOTED,
			OrderState.RENEWAL);

	@Autowired
	private EventService eventService;

	@Autowired
	private CurrencyService currencyService;

	@Autowired
	private CRMUserDatabase accounts;

	@Autowired
	private MessageService messageService;

	@Autowired
	private I18nService i18nService;

	@Autowired
	private TenantService tenantService;

	@Autowired
	private Environment environment;

	@Override
	protected Class<Order> getResourceClass() {
		return Order.class;
	}

	/**
	 * Gives a new order its reference and the default currency, and works out the totals.
	 */
	@Override
	public String saveOrUpdate(Order order) {
		// Only a blank reference is replaced, so saving again keeps the existing one.
		if(StringUtils.isBlank(order.getOrderReference())) {
			// Numbering starts one past the current order count and steps up until no stored order
			// has the candidate. For example, with 41 orders the first try is Q000042, then
			// Q000043 if that one is taken.
			long next = objectDatabase.count(Order.class) + 1;
			String reference;
			do {
				reference = String.format("Q%06d", next++);
			} while(objectDatabase.count(Order.class, SearchField.eq("orderReference", reference)) > 0);
			order.setOrderReference(reference);
		}
		// If there is no default currency, this is logged and the order is saved without a
		// currency; calculateTotals then uses an exchange rate of 1.
		if(Objects.isNull(order.getCurrency())) {
			try {
				order.setCurrency(currencyService.getDefaultCurrency());
			} catch(ObjectNotFoundException e) {
				log.warn("No default currency for order {}", order.getOrderReference());
			}
		}
		// Totals are recomputed on every save, so any subtotal, tax or total a caller set is
		// overwritten from the items.
		calculateTotals(order);
		return super.saveOrUpdate(order);
	}

	/**
	 * Line totals at the charging customer's discount, less the order discount, plus tax at the
	 * order's rate; the base value is the net amount in the base currency.
	 */
	@Override
	public void calculateTotals(Order order) {
		// Example: one item at 50 with quantity 2, for a customer with a 10 percent discount,
		// gives 45 × 2 = 90. An order discount of 5 leaves 85, and tax at 20 percent adds 17, for
		// a total of 102. At an exchange rate of 1.25 the base value is 85 / 1.25 = 68.
		double subtotal = 0;
		for(OrderLineItem item : order.getItems()) {
			double price = Objects.requireNonNullElse(item.getPrice(), 0d);
			Customer customer = order.getChargingCustomer();
			// The customer's discount is a percentage taken off the unit price; a discount that is
			// zero, negative or null leaves the price as it is.
			if(Objects.nonNull(customer) && Objects.nonNull(customer.getDiscount()) && customer.getDiscount() > 0) {
				price = price - ((price / 100d) * customer.getDiscount());
			}
			// A null quantity counts as 0, so that item adds nothing to the subtotal.
			item.setLineTotal(price * Objects.requireNonNullElse(item.getQuantity(), 0L));
			subtotal += item.getLineTotal();
		}
		// The order discount is an amount, not a percentage, and is taken off after all lines, so
		// it can make net negative.
		double net = subtotal - Objects.requireNonNullElse(order.getDiscount(), 0d);
		double tax = net * Objects.requireNonNullElse(order.getTaxRate(), 0d) / 100d;
		order.setSubtotal(subtotal);
		order.setTax(tax);
		order.setTotal(net + tax);
		// A missing currency, a missing rate or a rate of 0 falls back to 1, so the division never
		// divides by zero. The base value is taken before tax.
		double rate = Objects.isNull(order.getCurrency()) || Objects.isNull(order.getCurrency().getExchangeRate())
				|| order.getCurrency().getExchangeRate() == 0 ? 1d : order.getCurrency().getExchangeRate();
		order.setBaseValue(net / rate);
	}

	@Override
	public boolean isComplete(Order order) {
		return order.isCompleted();
	}

	@Override
	public boolean checkComplete(Order order) {
		// The stored order is reloaded by uuid, so a stale copy held by the caller does not decide
		// the answer.
		return isComplete(getObjectByUUID(order.getUuid()));
	}

	@Override
	public boolean isAccepted(Order order) {
		return order.isPending() || order.isCompleted();
	}

	/**
	 * An open order becomes pending: it gets its invoice number, order date and (where it has none)
	 * effective date.
	 */
	@Override
	public synchronized void acceptOrder(Order order) {
		// Only open states pass. Accepting a pending order a second time fails here instead of
		// taking a new invoice number.
		if(!OPEN.contains(order.getState())) {
			throw new IllegalStateException(String.format("Order %s cannot be accepted in state %s",
					order.getOrderReference(), order.getState()));
		}
		order.setState(OrderState.PENDING);
		// The number assigned here is kept by completeOrder later, because completeOrder only
		// replaces a null or non-positive number.
		order.setInvoiceNumber(nextInvoiceNumber());
		order.setOrderDate(new Date());
		if(Objects.isNull(order.getEffectiveDate())) {
			order.setEffectiveDate(Utils.today());
		}
		// The order is saved before the event is published, so the event carries an order already
		// stored with its pending state and invoice number.
		saveOrUpdate(order);
		eventService.publishEvent(new OrderPendingEvent(order));
	}

	@Override
	public void completeOrder(Order order, String invoiceReference, Collection<String> scripts, boolean installers,
			boolean includeInvoice, boolean sendEmail, boolean allowRenewal) {
		// This overload always passes invoiced and paid as true. The invoice mail goes out only
		// when both includeInvoice and sendEmail are set, and no carbon copies or extra recipients
		// are added.
		completeOrder(order, invoiceReference, true, true, includeInvoice && sendEmail, sendEmail, scripts,
				List.of(), List.of());
	}

	/**
	 * Completes the order: the reference given, invoiced and paid as given, an invoice number and
	 * dates, the orders it supercedes marked so (unless it says not to); then the invoice mail
	 * (sendInvoice) to the customer's invoice addresses, the extra invoice addresses and recipients,
	 * and the completion mail (sendEmails) to the customer's accounts and the carbon copies.
	 */
	@Override
	public synchronized void completeOrder(Order order, String reference, boolean invoiced, boolean paid, boolean sendInvoice,
			boolean sendEmails, Collection<String> invoiceEmails, Collection<RecipientHolder> carbons,
			Collection<RecipientHolder> recipients) {
		// An order completes once; a completed order is refused before anything on it changes.
		if(order.isCompleted()) {
			throw new IllegalStateException(String.format("Order %s is already completed", order.getOrderReference()));
		}
		// A blank reference leaves the order's current customer reference in place.
		if(StringUtils.isNotBlank(reference)) {
			order.setCustomerReference(reference);
		}
		order.setInvoiced(invoiced);
		order.setPaid(paid);
		// A number assigned at acceptance is kept; only a null or non-positive number is replaced
		// with the next one.
		if(Objects.isNull(order.getInvoiceNumber()) || order.getInvoiceNumber() <= 0) {
			order.setInvoiceNumber(nextInvoiceNumber());
		}
		if(Objects.isNull(order.getOrderDate())) {
			order.setOrderDate(new Date());
		}
		if(Objects.isNull(order.getEffectiveDate())) {
			order.setEffectiveDate(Utils.today());
		}
		order.setState(OrderState.COMPLETED);
		// A null doNotSuperceed counts as false, so superceding is the default.
		if(!Boolean.TRUE.equals(order.getDoNotSuperceed())) {
			for(UUIDReference ref : order.getSupercedes()) {
				try {
					Order previous = getObjectByUUID(ref.getUuid());
					// Only completed predecessors become superceded; predecessors in any other
					// state are left unchanged. A predecessor that cannot be found is logged and
					// skipped, and the completion carries on.
					if(previous.getState() == OrderState.COMPLETED) {
						previous.setState(OrderState.SUPERCEEDED);
						saveOrUpdate(previous);
					}
				} catch(ObjectNotFoundException e) {
					log.warn("Order {} supercedes {}, which is not there", order.getOrderReference(), ref.getUuid());
				}
			}
		}
		// The order is saved and the completion event is published before any mail is sent; the
		// event carries the sendEmails flag.
		saveOrUpdate(order);
		eventService.publishEvent(new OrderCompletedEvent(order, sendEmails));

		if(sendInvoice) {
			// Invoice recipients are, in order, the customer's invoice addresses (deduplicated by
			// getCustomerEmails), then the non-blank extra addresses, then the given recipients.
			// The later additions are not deduplicated against the first group.
			List<RecipientHolder> to = new ArrayList<>(getCustomerEmails(order, false, true));
			Objects.requireNonNullElse(invoiceEmails, List.<String>of()).stream().filter(StringUtils::isNotBlank)
					.forEach(e -> to.add(new RecipientHolder(e)));
			to.addAll(Objects.requireNonNullElse(recipients, List.of()));
			sendBundleEmail("invoiceEmail", order, to, new InvoiceAttachment(order));
		}
		if(sendEmails) {
			// The completion mail goes to the customer's accounts that take notifications plus the
			// carbon copies, leaving out the invoice addresses.
			List<RecipientHolder> to = new ArrayList<>(getCustomerEmails(order, true, false));
			to.addAll(Objects.requireNonNullElse(carbons, List.of()));
			sendBundleEmail("orderEmail", order, to);
		}
	}

	@Override
	public void cancelOrder(Order order, boolean notify) {
		// An order is cancelled from any state, completed orders included.
		order.setState(OrderState.CANCELLED);
		saveOrUpdate(order);
		eventService.publishEvent(new OrderCancelledEvent(order));
		if(notify) {
			// With notify set, the cancellation mail goes to both the accounts and the invoice
			// addresses.
			sendBundleEmail("cancelEmail", order, getCustomerEmails(order, true, true));
		}
	}

	@Override
	public boolean isSuperceededOrRenewalPending(Order order) {
		// Otherwise every order is loaded, looking for one that is not cancelled and supercedes
		// this order, such as a renewal made by generateRenewal.
		if(order.isSuperceeded()) {
			return true;
		}
		return getOrders().stream().anyMatch(o -> !o.isCancelled() && o.supercedes(order));
	}

	@Override
	public Collection<Order> getOrders(SearchField... searchField) {
		return objectDatabase.searchObjects(Order.class, searchField);
	}

	/**
	 * Renewals due by the date.
	 */
	@Override
	public Collection<Order> getRenewalOrders(Date date) {
		return getOrders(SearchField.eq("state", OrderState.RENEWAL.name()), SearchField.lte("effectiveDate", date));
	}

	@Override
	public Collection<Order> getRenewalOrders(Customer c) {
		return getOrders(SearchField.eq("state", OrderState.RENEWAL.name()), SearchField.eq("customer.uuid", c.getUuid()));
	}

	@Override
	public Collection<Order> getResellerOrders(Customer c) {
		return getOrders(SearchField.eq("reseller.uuid", c.getUuid()));
	}

	@Override
	public Collection<Order> getPendingSubscriptions(Date now) {
		// Subscription renewals are the due renewals that carry a subscription id.
		return getRenewalOrders(now).stream().filter(o -> StringUtils.isNotBlank(o.getSubscriptionId())).toList();
	}

	@Override
	public void addToOrder(Order order, String productCode, String productName, String description, long quantity,
			Double price, boolean subScription, Integer intervalMonths) {
		OrderLineItem item = new OrderLineItem();
		item.setProductCode(productCode);
		item.setProductName(productName);
		item.setDescription(description);
		item.setQuantity(quantity);
		item.setPrice(price);
		item.setSubscription(subScription);
		item.setIntervalMonths(intervalMonths);
		order.getItems().add(item);
		// Totals are recomputed but the order is not saved; callers save it, as generateRenewal
		// does through saveOrUpdate.
		calculateTotals(order);
	}

	/**
	 * The base value of the vendor's completed (or since superceded) orders dated in [d1, d2).
	 */
	@Override
	public Double getActualRevenue(Date d1, Date d2, Vendor vendor) {
		// Unlike the per-customer figures below, this counts orders of any total, zero or negative
		// included. It sums the stored base value, which is net of tax and converted by the
		// currency's rate.
		return getOrders(SearchField.eq("vendor.uuid", vendor.getUuid())).stream()
				.filter(o -> o.getState() == OrderState.COMPLETED || o.getState() == OrderState.SUPERCEEDED)
				.filter(o -> Objects.nonNull(o.getOrderDate()) && !o.getOrderDate().before(d1) && o.getOrderDate().before(d2))
				.mapToDouble(o -> Objects.requireNonNullElse(o.getBaseValue(), 0d)).sum();
	}

	/**
	 * The charging customer's accounts that take mail (accounts) and its invoice addresses
	 * (orderContact), each address once.
	 */
	@Override
	public List<RecipientHolder> getCustomerEmails(Order order, boolean accounts, boolean orderContact) {
		// Entries are keyed by lower-cased address, so case variants collapse. putIfAbsent keeps
		// the first entry, so an account wins over the same address in the invoice list, and the
		// LinkedHashMap keeps accounts ahead of invoice addresses.
		Map<String, RecipientHolder> to = new LinkedHashMap<>();
		Customer customer = order.getChargingCustomer();
		// An order without a charging customer has no recipients, and sendBundleEmail then sends
		// nothing.
		if(Objects.isNull(customer)) {
			return List.of();
		}
		if(accounts) {
			for(CRMUser user : this.accounts.getAccounts(customer)) {
				// A null sendNotifications counts as yes; only an explicit false drops the
				// account.
				if(!Boolean.FALSE.equals(user.getSendNotifications())) {
					to.putIfAbsent(user.getEmail().toLowerCase(), new RecipientHolder(user));
				}
			}
		}
		if(orderContact) {
			for(String email : Objects.requireNonNullElse(customer.getInvoiceEmails(), List.<String>of())) {
				to.putIfAbsent(email.toLowerCase(), new RecipientHolder(email));
			}
		}
		return new ArrayList<>(to.values());
	}

	/**
	 * The completed order of the subscription.
	 */
	@Override
	public Order getActiveOrder(String givenName) {
		// The subscription id and the COMPLETED state must match together, so an earlier order of
		// the same subscription that has since been superceded is not returned.
		return objectDatabase.get(Order.class, SearchField.eq("subscriptionId", givenName),
				SearchField.eq("state", OrderState.COMPLETED.name()));
	}

	/**
	 * The renewal or pending order of the subscription.
	 */
	@Override
	public Order getPendingOrder(String guid) {
		// Orders are filtered in memory for RENEWAL or PENDING, and the first match in search
		// order is used. Finding none raises ObjectNotFoundException, which the subscription
		// callbacks catch.
		return getOrders(SearchField.eq("subscriptionId", guid)).stream()
				.filter(o -> o.getState() == OrderState.RENEWAL || o.getState() == OrderState.PENDING).findFirst()
				.orElseThrow(() -> new ObjectNotFoundException("No pending order for " + guid));
	}

	@Override
	public Order generateRenewal(Order order, Date start, boolean setAutoRenewal, OrderState orderState) {
		Order renewal = new Order();
		renewal.setEffectiveDate(start);
		renewal.setState(orderState);
		// Without setAutoRenewal the renewal carries no subscription id, so getPendingOrder cannot
		// find it by subscription.
		if(setAutoRenewal) {
			renewal.setSubscriptionId(order.getSubscriptionId());
		}
		return generateRenewal(order, renewal);
	}

	/**
	 * The new order takes the original's parties, currency, terms and (where it has none) items,
	 * and supercedes it.
	 */
	@Override
	public Order generateRenewal(Order originalOrder, Order newOrder) {
		newOrder.setVendor(originalOrder.getVendor());
		newOrder.setCustomer(originalOrder.getCustomer());
		newOrder.setReseller(originalOrder.getReseller());
		newOrder.setCurrency(originalOrder.getCurrency());
		newOrder.setTerms(originalOrder.getTerms());
		newOrder.setTaxRate(originalOrder.getTaxRate());
		newOrder.setCustomerReference(originalOrder.getCustomerReference());
		// Items are copied only into an order that has none, so a prepared order keeps its own
		// lines. A null quantity is passed as 0, and a null subscription flag is passed as false.
		if(newOrder.getItems().isEmpty()) {
			for(OrderLineItem item : originalOrder.getItems()) {
				addToOrder(newOrder, item.getProductCode(), item.getProductName(), item.getDescription(),
						Objects.requireNonNullElse(item.getQuantity(), 0L), item.getPrice(),
						Boolean.TRUE.equals(item.getSubscription()), item.getIntervalMonths());
			}
		}
		// The superceding link is added only once, so running this twice for the same pair does
		// not duplicate it.
		if(!newOrder.supercedes(originalOrder)) {
			newOrder.getSupercedes().add(new UUIDReference(originalOrder.getUuid(), originalOrder.getOrderReference()));
		}
		// A null state becomes RENEWAL, which also covers a null orderState passed to the other
		// overload.
		if(Objects.isNull(newOrder.getState())) {
			newOrder.setState(OrderState.RENEWAL);
		}
		saveOrUpdate(newOrder);
		return newOrder;
	}

	/**
	 * A renewal of the subscription's order from the end of its current period; with invoice, the
	 * quote is mailed to the customer.
	 */
	@Override
	public void generateSubscriptionRenewal(Order order, Subscription subscription, String billingReason,
			boolean invoice) {
		// The period end is in Unix seconds while Date takes milliseconds, hence the
		// multiplication by 1000. Without a period end, the renewal starts today.
		Date start = Objects.nonNull(subscription.getCurrentPeriodEnd())
				? new Date(subscription.getCurrentPeriodEnd() * 1000L) : Utils.today();
		Order renewal = generateRenewal(order, start, true, OrderState.RENEWAL);
		// The subscription's own id replaces the one copied from the original order. The second
		// save stores it together with the billing reason as the notes.
		renewal.setSubscriptionId(subscription.getId());
		renewal.setNotes(billingReason);
		saveOrUpdate(renewal);
		// With invoice set, the renewal mail goes to both the accounts and the invoice addresses,
		// with an InvoiceAttachment of the renewal.
		if(invoice) {
			sendBundleEmail("renewalEmail", renewal, getCustomerEmails(renewal, true, true), new InvoiceAttachment(renewal));
		}
	}

	/**
	 * The subscription made at checkout belongs to the order named in its metadata.
	 */
	@Override
	public void startSubscription(Subscription subscription) {
		// The order uuid arrives in the subscription metadata under orderUUID. Without it, the
		// subscription is logged and ignored.
		String uuid = subscription.getMetadata().get("orderUUID");
		if(StringUtils.isBlank(uuid)) {
			log.info("Subscription {} names no order", subscription.getId());
			return;
		}
		Order order = getObjectByUUID(uuid);
		order.setSubscriptionId(subscription.getId());
		saveOrUpdate(order);
	}

	/**
	 * A canceled subscription cancels its open renewal.
	 */
	@Override
	public void updateSubscription(Subscription subscription) {
		// Only the canceled status acts. The renewal found by getPendingOrder is cancelled without
		// a customer mail, and when none is found this is only logged.
		if("canceled".equals(subscription.getStatus())) {
			try {
				cancelOrder(getPendingOrder(subscription.getId()), false);
			} catch(ObjectNotFoundException e) {
				log.info("No open renewal of subscription {}", subscription.getId());
			}
		}
	}

	@Override
	public void notifyInvoiceFailure(Subscription subscription) {
		notifySubscription("invoiceFailureEmail", subscription);
	}

	@Override
	public void notifyPaymentRequired(Subscription subscription) {
		notifySubscription("paymentRequiredEmail", subscription);
	}

	/**
	 * Mails about a subscription go to the completed order's accounts and invoice addresses alike;
	 * a subscription with no such order is only logged.
	 */
	private void notifySubscription(String mail, Subscription subscription) {
		try {
			Order order = getActiveOrder(subscription.getId());
			sendBundleEmail(mail, order, getCustomerEmails(order, true, true));
		} catch(ObjectNotFoundException e) {
			log.warn("No order of subscription {}", subscription.getId());
		}
	}

	/**
	 * A paid subscription invoice completes the subscription's open renewal.
	 */
	@Override
	public void processSubscriptionPayment(Subscription subscription) {
		try {
			Order order = getPendingOrder(subscription.getId());
			// The seven-argument overload marks the order invoiced and paid and sends both the
			// invoice mail and the completion mail. The customer reference becomes Paid by Credit
			// Card.
			completeOrder(order, "Paid by Credit Card", List.of(), true, true, true, true);
		} catch(ObjectNotFoundException e) {
			log.info("No open renewal of subscription {}", subscription.getId());
		}
	}

	@Override
	public void sendSubscriptionEmail(String template, Order order, Date payDate) {
		// The cast holds because generateData builds a StaticResolver; payDate is added on top of
		// the order's tokens.
		StaticResolver data = (StaticResolver) generateData(order);
		data.addToken("payDate", Utils.formatDate(payDate));
		messageService.sendMessage(template, data, getCustomerEmails(order, true, true));
	}

	@Override
	public void sendOrderEmail(String emailTemplate, Order order, Collection<RecipientHolder> recipients,
			EmailAttachment... attachements) {
		messageService.sendMessage(emailTemplate, generateData(order), recipients, attachements);
	}

	@Override
	public ITokenResolver generateData(Order order) {
		// A missing customer, charging customer or vendor gives an empty token. The document and
		// checkout links are paths without a host.
		StaticResolver data = new StaticResolver();
		data.addToken("orderReference", order.getOrderReference());
		data.addToken("orderUUID", order.getUuid());
		data.addToken("invoiceNumber", order.getInvoiceNumber());
		data.addToken("customer", Objects.isNull(order.getCustomer()) ? "" : order.getCustomer().getName());
		data.addToken("chargingCustomer", Objects.isNull(order.getChargingCustomer()) ? "" : order.getChargingCustomer().getName());
		data.addToken("vendor", Objects.isNull(order.getVendor()) ? "" : order.getVendor().getCompanyName());
		// Without a currency, the total is the raw double as text, for example 102.0.
		data.addToken("total", Objects.isNull(order.getCurrency()) ? String.valueOf(order.getTotal())
				: OrderUtils.formatCurrency(order.getTotal(), order.getCurrency()));
		data.addToken("effectiveDate", Utils.formatDate(order.getEffectiveDate()));
		data.addToken("documentLink", "/app/ui/document/" + order.getUuid());
		data.addToken("checkoutLink", "/app/ui/checkout-review/" + order.getUuid());
		return data;
	}

	/**
	 * One order from the open orders given (two at least, one customer): their items together; the
	 * orders merged are cancelled.
	 */
	@Override
	public Order mergeOrders(Order... orders) {
		// Count, state and customer are checked for all orders before anything is built, so a
		// refused merge changes nothing.
		if(orders.length < 2) {
			throw new IllegalArgumentException("Two orders at least are merged");
		}
		Order first = orders[0];
		for(Order o : orders) {
			if(!OPEN.contains(o.getState())) {
				throw new IllegalStateException(String.format("Order %s is not open", o.getOrderReference()));
			}
			// Customers and resellers are compared by uuid through uuid(), so two orders that both
			// have no reseller still match.
			if(!Objects.equals(uuid(o.getCustomer()), uuid(first.getCustomer())) || !Objects.equals(uuid(o.getReseller()), uuid(first.getReseller()))) {
				throw new IllegalStateException("Only orders of one customer are merged");
			}
		}
		Order merged = new Order();
		// The merged order starts as a quote and takes the first order's parties, currency, terms
		// and tax rate.
		merged.setState(OrderState.QUOTED);
		merged.setVendor(first.getVendor());
		merged.setCustomer(first.getCustomer());
		merged.setReseller(first.getReseller());
		merged.setCurrency(first.getCurrency());
		merged.setTerms(first.getTerms());
		merged.setTaxRate(first.getTaxRate());
		for(Order o : orders) {
			merged.getItems().addAll(o.getItems());
			// Order discounts are amounts, so they are summed onto the new order's discount; for
			// example, discounts of 5 and 3 add 8.
			merged.setDiscount(merged.getDiscount() + Objects.requireNonNullElse(o.getDiscount(), 0d));
			merged.getReferences().add(o.getOrderReference());
		}
		// The merged order is saved first, which gives it its own reference and totals; only then
		// are the source orders cancelled, without mail.
		saveOrUpdate(merged);
		for(Order o : orders) {
			cancelOrder(o, false);
		}
		return merged;
	}

	/**
	 * The document page of the order (a quote or an invoice) as a PDF file.
	 */
	@Override
	public Path generatePDFInvoice(Order order) {
		try {
			// The page is fetched from this server itself. local.server.port is the port the
			// running Spring Boot server bound, and 8080 is used when that property is not set.
			String base = "http://127.0.0.1:" + environment.getProperty("local.server.port", "8080");
			HttpResponse<String> page = HttpClient.newHttpClient().send(
					HttpRequest.newBuilder(URI.create(base + "/app/ui/document/" + order.getUuid())).GET().build(),
					HttpResponse.BodyHandlers.ofString());
			// Any status other than 200 fails the PDF, a redirect included, since the default
			// HttpClient does not follow redirects.
			if(page.statusCode() != 200) {
				throw new IllegalStateException(String.format("The document of order %s could not be made (%d)",
						order.getOrderReference(), page.statusCode()));
			}
			// The temp file prefix is the attachment's file name with .pdf turned into a dash, so
			// the random part follows it and the file still ends in .pdf.
			Path pdf = Files.createTempFile(InvoiceAttachment.getFilename(order).replace(".pdf", "-"), ".pdf");
			try(OutputStream out = Files.newOutputStream(pdf)) {
				PdfRendererBuilder builder = new PdfRendererBuilder();
				// jsoup parses the HTML leniently and W3CDom converts it for the renderer. The
				// base URL lets relative stylesheet and image links resolve against this server.
				builder.withW3cDocument(new W3CDom().fromJsoup(Jsoup.parse(page.body(), base)), base);
				builder.toStream(out);
				builder.run();
			}
			// The file is deleted when the JVM exits, so the returned path stays usable until then
			// unless the caller deletes it.
			pdf.toFile().deleteOnExit();
			return pdf;
		} catch(IOException e) {
			throw new IllegalStateException(e.getMessage(), e);
		} catch(InterruptedException e) {
			// The interrupt flag is restored before rethrowing, so callers further up can still
			// see the interruption.
			Thread.currentThread().interrupt();
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	@Override
	public long countDistinctCustomersPreviousCalendarYear() {
		// Each charging customer is counted once, by uuid, among the revenue orders of the window.
		return revenueOrders(previousYear()).stream().map(o -> o.getChargingCustomer().getUuid()).distinct().count();
	}

	@Override
	public long countDistinctCustomersLast12Months() {
		return revenueOrders(last12Months()).stream().map(o -> o.getChargingCustomer().getUuid()).distinct().count();
	}

	@Override
	public double averageRevenuePerCustomerPreviousCalendarYear() {
		return average(revenueOrders(previousYear()));
	}

	@Override
	public double averageRevenuePerCustomerLast12Months() {
		return average(revenueOrders(last12Months()));
	}

	/**
	 * Base values are summed per charging customer, then the sums are averaged. For example,
	 * customer A with 100 and 50 and customer B with 30 give (150 + 30) / 2 = 90. No orders gives
	 * 0.
	 */
	private static double average(Collection<Order> orders) {
		Map<String, Double> byCustomer = orders.stream().collect(Collectors.groupingBy(
				o -> o.getChargingCustomer().getUuid(), Collectors.summingDouble(o -> Objects.requireNonNullElse(o.getBaseValue(), 0d))));
		return byCustomer.values().stream().mapToDouble(Double::doubleValue).average().orElse(0d);
	}

	/**
	 * Revenue orders are completed or superceded, have a charging customer, have an order date in
	 * [start, end) and have a total above 0, so orders totalling zero or less are left out.
	 */
	private Collection<Order> revenueOrders(Date[] window) {
		return getOrders().stream()
				.filter(o -> o.getState() == OrderState.COMPLETED || o.getState() == OrderState.SUPERCEEDED)
				.filter(o -> Objects.nonNull(o.getChargingCustomer()) && Objects.nonNull(o.getOrderDate()))
				.filter(o -> !o.getOrderDate().before(window[0]) && o.getOrderDate().before(window[1]))
				.filter(o -> Objects.requireNonNullElse(o.getTotal(), 0d) > 0).toList();
	}

	/**
	 * The window runs from the first day of last year up to, but not including, the first day of
	 * this year, at whatever time of day todayCalendar carries.
	 */
	private static Date[] previousYear() {
		Calendar c = Utils.todayCalendar();
		c.set(Calendar.DAY_OF_YEAR, 1);
		Date end = c.getTime();
		c.add(Calendar.YEAR, -1);
		return new Date[] { c.getTime(), end };
	}

	private static Date[] last12Months() {
		Calendar c = Utils.todayCalendar();
		// The end is tomorrow, so that today's orders fall inside the half-open window; the start
		// is one year before that end.
		c.add(Calendar.DAY_OF_MONTH, 1);
		Date end = c.getTime();
		c.add(Calendar.YEAR, -1);
		return new Date[] { c.getTime(), end };
	}

	private static String uuid(Customer customer) {
		return Objects.isNull(customer) ? null : customer.getUuid();
	}

	/**
	 * The next number is the highest invoice number among all orders plus one. With none yet the
	 * first number is 1, and with 7 and 12 in use the next is 13.
	 */
	private synchronized long nextInvoiceNumber() {
		return getOrders().stream().map(Order::getInvoiceNumber).filter(Objects::nonNull).mapToLong(Long::longValue)
				.max().orElse(0L) + 1;
	}

	/**
	 * A mail whose subject and text are the bundle "orders" keys <mail>.subject and <mail>.text,
	 * with the order's tokens.
	 */
	private void sendBundleEmail(String mail, Order order, List<RecipientHolder> to, EmailAttachment... attachments) {
		// An empty recipient list is logged and nothing is sent; orders without a charging
		// customer end up here.
		if(to.isEmpty()) {
			log.info("No one to send {} of order {} to", mail, order.getOrderReference());
			return;
		}
		MessageContent content = new MessageContent();
		// Subject and text come from the orders bundle in the JVM default locale, not the
		// customer's locale.
		content.setSubject(i18nService.format(Order.RESOURCE_KEY, Locale.getDefault(), mail + ".subject"));
		content.setHtmlText(i18nService.format(Order.RESOURCE_KEY, Locale.getDefault(), mail + ".text"));
		messageService.sendMessage(content, tenantService.getCurrentTenant(), generateData(order), to, false, null, null,
				attachments);
	}

	/**
	 * The checkout column: the order's state, linking to its checkout review.
	 */
	@Override
	public Element renderColumn(String column, AbstractObject obj, ObjectTemplate rowTemplate) {
		// Only the checkoutURL column is rendered here; any other column gets null.
		if ("checkoutURL".equals(column)) {
			return new Element("a").attr("href", "/app/ui/checkout-review/" + obj.getUuid())
					.text(java.util.Objects.toString(obj.getValue("state"), ""));
		}
		return null;
	}
}
