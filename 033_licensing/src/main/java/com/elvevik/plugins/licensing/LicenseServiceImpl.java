/*
 * Creates and stores license keys for purchased products, builds orders and renewal orders from
 * purchase codes, and computes upgrade credits. At startup it subscribes to "order.completed"
 * events, and each qualifying line item leads to one generateLicense call per unit of quantity.
 * generateLicense resolves the product, edition and term from the purchase code and gets a key
 * from ProductGroupService. It then saves the License, tries to attach it to a deployed instance
 * and may email the key through sendLicenseKey. generateOrder and addToOrder turn a purchase code
 * and price into order line items, and createRenewal reads a previous order's stored licenses to
 * build a renewal that may carry a lapsed-license fee.
 */
package com.elvevik.plugins.licensing;

import com.elvevik.api.app.AutowiredExtension;
import com.elvevik.api.app.StartupAware;
import com.elvevik.api.db.SearchField;
import com.elvevik.api.db.TenantAwareObjectDatabase;
import com.elvevik.api.entity.AbstractUUIDObjectServceImpl;
import com.elvevik.api.entity.ObjectService;
import com.elvevik.api.events.EventService;
import com.elvevik.api.repository.UUIDDocument;
import com.elvevik.plugins.crm.Customer;
import com.elvevik.plugins.crm.accounts.CRMUser;
import com.elvevik.plugins.email.EmailAttachment;
import com.elvevik.plugins.licensing.instances.DeployedInstanceService;
import com.elvevik.plugins.licensing.products.Edition;
import com.elvevik.plugins.licensing.products.LicensedProduct;
import com.elvevik.plugins.licensing.products.ProductGroup;
import com.elvevik.plugins.licensing.products.ProductGroupService;
import com.elvevik.plugins.licensing.products.ProductUtils;
import com.elvevik.plugins.licensing.products.Term;
import com.elvevik.plugins.orders.Order;
import com.elvevik.plugins.orders.OrderLineItem;
import com.elvevik.plugins.orders.OrderService;
import com.elvevik.plugins.orders.OrderState;
import com.elvevik.plugins.orders.PaymentTerms;
import com.elvevik.plugins.orders.currency.Currency;
import com.elvevik.plugins.orders.events.OrderCompletedEvent;
import com.elvevik.plugins.templates.MessageService;
import com.elvevik.utils.StaticResolver;
import com.elvevik.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDate;
import java.time.Period;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class LicenseServiceImpl extends AbstractUUIDObjectServceImpl<License> implements LicenseService, StartupAware {

    /**
     * Identifier of the message template that sendLicenseKey passes to messageService for both the
     * customer and the reseller emails.
     */
    private final static String MESSAGE_YOUR_LICENSE_KEY = "f23c8543-d6a0-4a10-aef1-a2fcd13dac71";

    final static Logger log = LoggerFactory.getLogger(LicenseServiceImpl.class);
	
	/**
	 * generateLicense saves into this store and createRenewal searches it; the lookup methods
	 * further down use the inherited objectDatabase instead.
	 */
	@Autowired
	private TenantAwareObjectDatabase<License> licenseDatabase; 
	
	@Autowired
	private EventService eventService; 
	
	@Autowired
	private ProductGroupService productService;

    @Autowired
    private DeployedInstanceService instanceService;

	@AutowiredExtension
	private OrderService orderService;
	
	/**
	 * sendLicenseKey sets an override template on this service before sending, and its finally
	 * block clears it again so later messages do not keep the vendor's layout.
	 */
	@AutowiredExtension
	private MessageService messageService;
	
	@Autowired
	private ObjectService objectService;
	
	@Override
	public void onApplicationStartup() {
		// Registered once at startup; for each completed order the licenses count as subscriptions
		// when the order's subscription id is not blank, and the event's sendEmails flag decides
		// whether keys are emailed.
		eventService.on("order.completed", OrderCompletedEvent.class, Order.class, (event) -> {
			
			OrderCompletedEvent e = (OrderCompletedEvent) event;
			for(OrderLineItem item : e.getObject().getItems()) {
				
				// Only items with a product, evaluation or free code produce licenses; any other
				// code is logged and skipped.
				if(!ProductUtils.isProductCode(item.getProductCode())
						&& !ProductUtils.isEvaluationCode(item.getProductCode()) 
						&& !ProductUtils.isFreeCode(item.getProductCode())) {
					
					// Do not generate license if not a product. For example, if conventional goods
					if(log.isInfoEnabled()) {
						log.info("Ignoring {} as it is not the correct format of product code to generate a license", item.getProductCode());
					}
				} else {
					// One license per unit, so an item with quantity 3 yields three separate
					// License records and up to three emails.
					for(long i=0;i<item.getQuantity();i++) {
						generateLicense(item.getProductCode(), e.getObject(), e.getObject().getCustomer(), StringUtils.isNotBlank(e.getObject().getSubscriptionId()), e.getObject().getEffectiveDate(), e.isSendEmails());
					}
				}
				
			}
		});
	}

    /**
     * Passes a null order, so generateLicense skips instance attachment for licenses created this
     * way.
     */
    @Override
    public License generateLicense(String purchaseCode, Customer customer, boolean subscription, Date effectiveDate, boolean sendEmail) {
        return generateLicense(purchaseCode, null, customer, subscription, effectiveDate, sendEmail);
    }

	@Override
	public License generateLicense(String purchaseCode, Order order, Customer customer, boolean subscription, Date effectiveDate, boolean sendEmail) {
		
		// Only the product part of the purchase code is used for the lookup; an unknown product
		// throws IllegalStateException before anything is saved.
		String code = ProductUtils.getProduct(purchaseCode);

		if(log.isInfoEnabled()) {
			log.info("Looking up product code {}", code);
		}
		
		LicensedProduct product = productService.getProduct(code, LicensedProduct.class);
		if(Objects.isNull(product)) {
			throw new IllegalStateException(code + " is not a valid product code");
		}
		
		boolean eval = ProductUtils.isEvaluationCode(purchaseCode);
		Edition edition = product.getEdition(
				ProductUtils.getEdition(purchaseCode));
		Term term = product.getTerm(
				ProductUtils.getTerm(purchaseCode));
		String qty = ProductUtils.getQuantity(purchaseCode); 
		// Comments come from the first non-blank of the edition template, the term comments and
		// the order's customer reference. The placeholders are then filled: with qty "5" and unit
		// "users", "${quantity} ${unitDescription}" becomes "5 users", and a qty of "0" becomes
		// "Unlimited".
		String comments = edition.getCommentsTemplate();
		if(StringUtils.isBlank(comments)) {
			comments = term.getComments();
		}
		if(StringUtils.isBlank(comments)) {
			comments = order.getCustomerReference();
		}
		comments = comments.replace("${quantity}", qty.equals("0") ? "Unlimited" : qty).replace("${unitDescription}", product.getUnitDescription());
		
		License license = new License();
		license.setPurchaseCode(purchaseCode);
		license.setProduct(product);
		license.setOrder(order);
		license.setProductDescription(product.getName());
		license.setComments(comments);
		license.setCustomer(customer);
		license.setEvaluation(eval);
		license.setSubscription(subscription);
		license.setStartDate(effectiveDate);
		// The renewal date is computed for every license, evaluation or not, from the purchase
		// code and the effective date.
		license.setRenewalDate(productService.calculateRenewalDate(purchaseCode, effectiveDate));
		
		if(eval) {
			// Evaluation keys come from the product's default evaluation generator and do not use
			// the support and license expiry dates computed below.
			license.setKey(productService.generateDefaultEvaluation(comments, product, term));
		} else {
			Date supportExpiresDate = null;
			
			// A support or license term of zero or less months leaves the matching expiry date
			// null when it is passed to the key generator.
			if(term.getSupportTerm() > 0) {
				Calendar calendar = Calendar.getInstance();
				calendar.setTime(effectiveDate);
				calendar.add(Calendar.MONTH, term.getSupportTerm());
				supportExpiresDate = calendar.getTime();
			}
			
			Date licenseExpiresDate = null;
			if(term.getLicenseTerm() > 0) {
				Calendar calendar = Calendar.getInstance();
				calendar.setTime(effectiveDate);
				// Calendar month arithmetic clamps to month end: an effective date of 31 January
				// with a 1-month term gives the last day of February, and a subscription then adds
				// 7 more days.
				calendar.add(Calendar.MONTH, term.getLicenseTerm());
				
				// Subscription licenses stay valid for 7 days after the term ends
				if(subscription) {
					calendar.add(Calendar.DAY_OF_MONTH, 7);
				}
				licenseExpiresDate = calendar.getTime();
			}
			license.setKey(productService.generateLicense(purchaseCode, customer, effectiveDate, licenseExpiresDate, supportExpiresDate, comments));
		}
		
		// The license is persisted before instanceService.attachToInstance receives it and before
		// any email is sent.
		licenseDatabase.saveOrUpdate(license);
		
		boolean attached = false;
		if(Objects.nonNull(order)) {
			 attached = instanceService.attachToInstance(license, order, purchaseCode);
		}
		
		// Skip the email when the license was attached to an instance and the support term is a single month
		if((!attached || term.getSupportTerm() > 1) && sendEmail) {
			sendLicenseKey(license);
		}
		
		return license;
	}
		
	private void sendLicenseKey(License license) {
		// Reloads the order by UUID to get its vendor and its full data; the vendor's HTML
		// template then wraps every message until the finally block clears it.
		Order order = orderService.getObjectByUUID(license.getOrder().getUuid());
		messageService.setOverrideTemplate(order.getVendor().getHtmlTemplate());
		try {
			// The key goes into a UTF-8 temp file, and each attachment opens a fresh stream on
			// that path, so both the customer message and the reseller message can read it.
			Path path = Files.createTempFile("license", ".txt");
			FileUtils.writeStringToFile(path.toFile(), license.getKey(), Charset.forName("UTF-8"));
			StaticResolver data = new StaticResolver();
			// The tokens start from the order's generated data; the product and comment tokens are
			// added after it and replace any entries with the same names.
			data.getData().putAll(orderService.generateData(order).getData());
			data.addToken("productName", license.getProductDescription());
			data.addToken("product", license.getProductDescription());
			data.addToken("comments", license.getComments());
			
			messageService.sendMessage(MESSAGE_YOUR_LICENSE_KEY, data, 
					orderService.getCustomerEmails(order, true, false), new EmailAttachment[] { new EmailAttachment("license.txt", "text/plain") {
				@Override
				public InputStream getInputStream() throws java.io.IOException {
					return Files.newInputStream(path, StandardOpenOption.READ);
				}
			}});
			
			// Reseller orders get a second message, sent to the addresses returned when the two
			// getCustomerEmails flags are swapped; it reuses the same data plus a resellerUser
			// token.
			if(order.isResellerOrder()) {
				data.addToken("resellerUser", true);
				messageService.sendMessage(MESSAGE_YOUR_LICENSE_KEY, data, 
						orderService.getCustomerEmails(order, false, true), new EmailAttachment[] { new EmailAttachment("license.txt", "text/plain") {
					@Override
					public InputStream getInputStream() throws java.io.IOException {
						return Files.newInputStream(path, StandardOpenOption.READ);
					}
				}});
			}
		} catch (IOException e) {
			log.error("Failed to create license key attachment", e);
		} finally {
			messageService.clearOverrideTemplate();
		}
	}

	@Override
	public Order createRenewal(Order previousOrder, OrderState state) {
		// Keeps the existing reseller by default.
		return createRenewal(previousOrder, true, state);
	}
	
	@Override
	public Order createRenewal(Order previousOrder, boolean keepExistingReseller, OrderState state) {
		
		// Orders with a zero or negative total cannot be renewed.
		if(previousOrder.getTotal() <= 0.0) {
			throw new IllegalStateException("Order " + previousOrder.getOrderReference() + " cannot be renewed because it has no cost!");
		}
		
		Collection<License> licenses = licenseDatabase.searchObjects(License.class, SearchField.eq("order.uuid", previousOrder.getUuid()));
		if(licenses.isEmpty()) {
			throw new IllegalStateException("The previous order has no licenses to renew!");
		}
		
		// Only the first license returned is used, both for the renewal date and for the term in
		// the lapsed-fee check.
		License license = licenses.iterator().next();
		
		Date effectiveDate = license.getRenewalDate();
				
		Order order = orderService.generateRenewal(previousOrder, effectiveDate, keepExistingReseller, state);

		// An effective date before the start of the current month marks the renewal as lapsed, and
		// lapsed subscription lines are checked for a back-dated license fee.
		if(order.getEffectiveDate().before(Utils.thisMonth())) {

			ArrayList<OrderLineItem> newItems = new ArrayList<>();
			for (OrderLineItem item : order.getItems()) {
				if (item.getSubscription()) {
					ProductGroup product = productService.getProduct(ProductUtils.getProduct(item.getProductCode()));
					if (product instanceof LicensedProduct) {
						LicensedProduct licensedProduct = (LicensedProduct) product;
						Term t = licensedProduct.getTerm(ProductUtils.getTerm(license.getPurchaseCode()));
						// Only perpetual terms (license term 0) with a renewal rate below 100 get
						// a lapsed fee.
						if (t.getLicenseTerm() == 0 && t.getRenewalRate() < 100.0) {
							// Lapsed perpetual license: charge the license fee
							// for the months from the effective date to now
							Double lapsedFeeUnit = Utils.round(item.getPrice() / 12);

							// Worked example: a price of 1200 gives a monthly unit of 100. An
							// effective date 1 year and 2 months before this month gives 14 months
							// due and a fee of 1400. Leftover days are ignored by
							// Period.getMonths.
							Period period = Period.between(
									LocalDate.ofInstant(order.getEffectiveDate().toInstant(), ZoneId.systemDefault()),
									LocalDate.ofInstant(Utils.thisMonth().toInstant(), ZoneId.systemDefault()));

							long monthsDue = period.getYears() * 12 + period.getMonths();

							Double licenseFee = Utils.round(monthsDue * lapsedFeeUnit);

							OrderLineItem fee = new OrderLineItem();
							fee.setUuid(UUID.randomUUID().toString());
							fee.setProductName(licensedProduct.getName());
							fee.setProductCode(licensedProduct.getCode() + "/LICENSE-FEE");
							fee.setQuantity(item.getQuantity());
							fee.setPrice(licenseFee);
							fee.setSubscription(false);
							fee.setIntervalMonths(0);
							fee.setDescription("- One-time Fee\r\n" + " - Lapsed Perpetual License");
							newItems.add(fee);
						}
					}
				}
			}

			// When any fee is added, the effective date is cleared to null on the renewal order.
			if (!newItems.isEmpty()) {
				order.getItems().addAll(newItems);
				order.setEffectiveDate(null);
			}

		}
		
		// The requested state is set again after generateRenewal, and the order is saved only
		// after any fee lines have been added.
		order.setState(state);
		
		orderService.saveOrUpdate(order);
		
		return order;	
	}
	
	/**
	 * Throws IllegalArgumentException when a date is null or the end comes before the start; equal
	 * dates give 0.
	 */
	public long calculateFullMonths(LocalDate startDate, LocalDate endDate) {
       if (startDate == null || endDate == null) {
           throw new IllegalArgumentException("Dates cannot be null.");
       }
       if (endDate.isBefore(startDate)) {
           throw new IllegalArgumentException("End date must be after or equal to start date.");
       }

       long totalMonths = ChronoUnit.MONTHS.between(startDate, endDate);

       // If end day is before start day, a full month has not been reached
       if (endDate.getDayOfMonth() < startDate.getDayOfMonth()) {
           totalMonths--;
       }

       return totalMonths;
   }

	@Override
	protected Class<License> getResourceClass() {
		return License.class;
	}
	
	@Override
	public Order generateOrder(String purchaseCode, Double price, Customer customer, OrderState state, Currency currency, boolean isRenewal, Long quantity) {
		// Delegates with a null effective date.
		return generateOrder(purchaseCode, price, customer, state, currency, isRenewal, quantity, null);
	}
	
	@Override
	public Order generateOrder(String purchaseCode, Double price, Customer customer, OrderState state, Currency currency, boolean isRenewal, Long quantity, Date effectiveDate) {
		// Builds the order without a customer, then sets the customer on it.
		Order order = generateOrder(purchaseCode, price, currency, state, isRenewal, quantity, effectiveDate);
		order.setCustomer(customer);
		return order;
	}
	
	@Override
	public Order generateOrder(String purchaseCode, Double price, Currency currency, OrderState state, boolean isRenewal, Long quantity) {
		return generateOrder(purchaseCode, price, currency, state, isRenewal, quantity, null);
	}
	
	@Override
	public Order generateOrder(String purchaseCode, Double price, Currency currency, OrderState state, boolean isRenewal, Long quantity, Date effectiveDate) {
		
		Order order = new Order();
		order.setUuid(UUID.randomUUID().toString());
		order.setState(state);
		// The order is marked invoiced only when the price is positive, and payment terms are
		// always immediate.
		order.setInvoiced(price > 0);
		order.setTerms(PaymentTerms.IMMEDIATE);
		order.setCurrency(currency);
		order.setEffectiveDate(effectiveDate);
		
		// The product comes from the product part of the purchase code; edition and term come from
		// their own parts of the same code.
		LicensedProduct product = productService.getProduct(ProductUtils.getProduct(purchaseCode), LicensedProduct.class);
		
		Edition edition = product.getEdition(ProductUtils.getEdition(purchaseCode));
		Term term = product.getTerm(ProductUtils.getTerm(purchaseCode));

		addToOrder(order, product, edition, term, purchaseCode, price, isRenewal, quantity);
		
		// The vendor is taken from the product after the line items have been added.
		order.setVendor(product.getProductVendor());
		
		return order;
	}

	@Override
	public void addToOrder(Order order, ProductGroup pg, Edition e, Term t, String purchaseCode, Double price, boolean isRenewal, Long quantity) {

		List<OrderLineItem> items = new ArrayList<>();
		Double subscriptionFee = price;

		// New perpetual purchase: split the price into a one-time license fee and a subscription fee
		if (t.getLicenseTerm() == 0 && !isRenewal && t.getRenewalRate() < 100.0) {

			// Example: a price of 1000 with a renewal rate of 20 gives a subscription line of 200
			// and a license fee line of 800. Renewals, term licenses and rates of 100 or more put
			// the whole price on one line.
			subscriptionFee = Utils.round(price / 100.0 * (t.getRenewalRate()));
			Double licenseFee = price - subscriptionFee;

			OrderLineItem item = new OrderLineItem();
			item.setUuid(UUID.randomUUID().toString());
			item.setProductName(pg.getName());
			item.setProductCode(pg.getCode() + "/LICENSE-FEE");
			// The one-time fee line always has quantity 1, while the main line uses the quantity
			// argument.
			item.setQuantity(1L);
			item.setPrice(licenseFee);
			item.setSubscription(false);
			item.setIntervalMonths(0);
			item.setDescription("- One-time Fee\r\n" + " - Perpetual License");

			items.add(item);
		}

		OrderLineItem item = new OrderLineItem();
		item.setUuid(UUID.randomUUID().toString());
		item.setProductName(pg.getName());
		item.setProductCode(purchaseCode);
		item.setQuantity(quantity);
		item.setPrice(subscriptionFee);
		// The line is a subscription only when the renewal rate is positive, and it renews every
		// support-term months.
		item.setSubscription(t.getRenewalRate() > 0.0);
		item.setIntervalMonths(t.getSupportTerm());
		// The description's quantity comes from the purchase code, not from the quantity argument.
		item.setDescription(buildDescription(pg, e, t, ProductUtils.getQuantityLong(purchaseCode), order.getEffectiveDate()));
		items.add(item);

		// Creates the item list when it is absent, so repeated calls can append several products
		// to one order.
		if (Objects.isNull(order.getItems())) {
			order.setItems(new ArrayList<>());
		}
		order.getItems().addAll(items);
	}
	
	private String buildDescription(ProductGroup pg, Edition e, Term t, Long quantity, Date effectiveDate) {
		
		StringBuilder buf = new StringBuilder();
		// Joins the product, edition and term descriptions in that order before filling
		// placeholders; a null effective date is shown as "Purchase Date".
		buf.append(pg.getDescription());
		buf.append(e.getDescription());
		buf.append(t.getDescription());
		
		return buf.toString().replace("${product}", pg.getName()).replace("${productCode}", pg.getCode())
				.replace("${effectiveDate}", Objects.isNull(effectiveDate) ? "Purchase Date" : Utils.formatDate(effectiveDate))
				.replace("${edition}", e.getName())
				.replace("${editionCode}", e.getCode())
				.replace("${term}", t.getName())
				.replace("${termCode}", t.getCode())
				.replace("${unitDescription}", pg.getUnitDescription())
				.replace("${quantity}", String.valueOf(quantity)); 
	}

	@Override
	public <T extends UUIDDocument> boolean isOwner(T obj) {
		// Returns true only for a CRM user whose customer UUID matches the license's customer; any
		// other user or object type gives false.
		if (getCurrentUser() instanceof CRMUser && obj instanceof License) {
			CRMUser user = (CRMUser) getCurrentUser();
			License license = (License) obj;
			if (license.getCustomer().getUuid().equals(user.getCustomer().getUuid())) {
				return true;
			}
		}
		return false;
	}
	
	@Override
	public Collection<License> getLicensesForOrder(Order order) {
		return objectDatabase.searchObjects(getResourceClass(), SearchField.eq("order.uuid", order.getUuid()));
	}

	@Override
	public Collection<License> getLicensesForCustomer(Customer customer) {
		// A null customer yields an empty collection instead of a search.
		if(Objects.isNull(customer)) {
			return Collections.emptyList();
		}
		return objectDatabase.searchObjects(getResourceClass(), SearchField.eq("customer.uuid", customer.getUuid()));
	}

	@Override
	public Double generateUpgradeDiscount(Order order) {
		
		// An order with a total of exactly zero earns no credit.
		if(order.getTotal() == 0.0) {
			return 0.0;
		}
			
		Double discount = 0.0;
		for(License license : getLicensesForOrder(order)) {
			double supportPrice = 0;
			LicensedProduct group = (LicensedProduct) productService.getProduct(ProductUtils.getProduct(license.getPurchaseCode()), LicensedProduct.class);
			Edition edition = group.getEdition(ProductUtils.getEdition(license.getPurchaseCode()));
			Term previousTerm = group.getTerm(ProductUtils.getTerm(license.getPurchaseCode()));
			// If several lines share the license's purchase code, the last one's price is used.
			for(OrderLineItem item : order.getItems()) {
				if(item.getProductCode().equals(license.getPurchaseCode())) {
					supportPrice = item.getPrice();
				}
			}
			if(supportPrice > 0) {
				if(license.getCustomer().getDiscount() > 0) {
					// The customer discount is a percentage: 200 with a 10 discount becomes 180.
					supportPrice = Utils.round((supportPrice / 100.0) * (100 - license.getCustomer().getDiscount()));
				}
				
				if(previousTerm.getSupportTerm() > 1) {
					// Counts whole months after the first month from today that still fall before
					// the renewal date. Renewal 3.5 months away counts 3, and with a 12-month term
					// priced 1200 the credit is 100 × 3 = 300.
					Date date = DateUtils.addMonths(Utils.today(), 1);
					int months = 0;
					while(license.getRenewalDate().after(date)) {
						months++;
						date = DateUtils.addMonths(date, 1);
					}
					if(log.isInfoEnabled()) {
						log.info("The current instance has {} months of support remaining", months);
					}
					if(months > 0) {
						discount += Utils.round((supportPrice / previousTerm.getSupportTerm()) * months);
					}
				} else {
					// Support terms of one month or less are credited per day on a 30-day basis.
					// Renewal 10 days away counts 9 days, and a price of 30 then gives 9.
					Date date = DateUtils.addDays(Utils.today(), 1);
					int days = 0;
					while(license.getRenewalDate().after(date)) {
						days++;
						date = DateUtils.addDays(date, 1);
					}
					if(log.isInfoEnabled()) {
						log.info("The current instance has {} days of support remaining", days);
					}
					if(days > 0) {
						discount += Utils.round((supportPrice / 30.0) * days);
					}
				}
			}

			// one-time cost for perpetual license to subscription upgrade
			if (previousTerm.getLicenseTerm() == 0) {
				// get one time cost from previous order
				OrderLineItem licenseFeeItem = null;
				// Takes the first license-fee line found across the orders this one supersedes; if
				// none is found, the fee is recomputed from the current price and renewal rate.
				for (Order previous : objectService.collectionFromReferences(order.getSupercedes(), Order.class)) {
					for (OrderLineItem item : previous.getItems()) {
						if (ProductUtils.isLicenseFeeCode(item.getProductCode())) {
							licenseFeeItem = item;
							break;
						}
					}
					if (Objects.nonNull(licenseFeeItem)) {
						break;
					}
				}
				if (Objects.nonNull(licenseFeeItem)) {
					if (log.isInfoEnabled()) {
						log.info("Found one-time fee line item for perpetual upgrade price {}", licenseFeeItem.getPrice());
					}
					discount += licenseFeeItem.getPrice();
				} else {

					Long price = productService.generatePrice(group, edition, previousTerm, Long.valueOf(1),
							order.getCurrency());
					// Same split as addToOrder: a price of 1000 with a rate of 20 credits 800.
					Double subscriptionFee = Utils.round(price / 100.0 * previousTerm.getRenewalRate());
					Double licenseFee = price - subscriptionFee;

					if (log.isInfoEnabled()) {
						log.info("Calculated one-time fee for perpetual upgrade price {}", licenseFee);
					}

					discount += licenseFee;
				}
			}
		}
		if(order.isResellerOrder() && discount > 0 && order.getReseller().getDiscount() > 0) {
			// The reseller's discount percentage reduces the credit: 500 with a 20 discount leaves
			// 400.
			Double deduct = Utils.round(discount / 100D * order.getReseller().getDiscount());
			discount -= deduct;
		}
		
		// Discounts of 50 or less are dropped, larger ones are reduced by 50
		if(discount > 50) {
			// For example, a credit of 400 becomes 350.
			discount -= 50;
		} else {
			discount = 0.0;
		}
		return discount;
	}

	@Override
	public License getLatestLicense(Customer customer, String productCode) {
		// Returns the first matching license in the store's list order whose order is not
		// superseded, or null when there is none.
		for(License license : objectDatabase.list(License.class, SearchField.eq("customer.uuid", customer.getUuid()))) {
			String code = ProductUtils.getProduct(license.getPurchaseCode());
			if(productCode.equals(code)) {
				Order order = orderService.getObjectByUUID(license.getOrder().getUuid());
				if(!order.isSuperceeded()) {
					return license;
				}
			}
		}
		return null;
	}
	
	@Override
	public Map<ProductGroup, License> getLatestLicenses(Customer customer) {
		HashMap<ProductGroup, License> licenses = new HashMap<>();
		// Keeps the most recently created license for each product. Licenses without a product are
		// ignored, and a license without a creation date never replaces or starts an entry.
		for(License license : objectDatabase.list(License.class, SearchField.eq("customer.uuid", customer.getUuid()))) {
			if(Objects.nonNull(license.getProduct())) {
				License lic = licenses.get(license.getProduct());
				if(Objects.isNull(lic) && Objects.nonNull(license.getCreated())) {
					licenses.put(license.getProduct(), license );
				} else if(Objects.nonNull(license.getCreated()) && Objects.nonNull(lic.getCreated()) && lic.getCreated().before(license.getCreated())) {
					licenses.put(license.getProduct(), license );
				}
			}
		}
		return licenses;
	}
	
	@Override
	public Collection<License> getLatestLicenses(Customer customer, String productCode) {
		if(Objects.isNull(customer)) {
			return Collections.emptyList();
		}
		ArrayList<License> results = new ArrayList<>();
		// Unlike getLatestLicense, this returns every license for the product code whose order is
		// not superseded.
		for(License license : objectDatabase.list(License.class, SearchField.eq("customer.uuid", customer.getUuid()))) {
			String code = ProductUtils.getProduct(license.getPurchaseCode());
			if(productCode.equals(code)) {
				Order order = orderService.getObjectByUUID(license.getOrder().getUuid());
				if(!order.isSuperceeded()) {
					results.add(license);
				}
			}
		}
		return results;		
	}

	@Override
	public Collection<License> getLicensesForProduct(ProductGroup product) {
		// The pattern matches purchase codes that start with the product code followed by "/" and
		// any further text.
		return objectDatabase.searchObjects(License.class, SearchField.like("purchaseCode", product.getCode() + "/.*"));
	}

	@Override
	public Iterator<License> iterateLicensesForProduct(ProductGroup product) {
		// Same filter as getLicensesForProduct, but it walks the results through an iterator from
		// list instead of returning a collection.
		return objectDatabase.list(License.class, SearchField.like("purchaseCode", product.getCode() + "/.*")).iterator();
	}

  
}
