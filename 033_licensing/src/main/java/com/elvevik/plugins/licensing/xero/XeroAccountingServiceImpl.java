/*
 * Copies product groups, customers and invoiced orders into Xero accounting through the Xero Java
 * client. Every entry point (the three startup listeners and postInvoice) first collects a
 * client-credentials token for the vendor and keeps the token, tenant ID and AccountingApi in
 * thread-locals. It then makes its Xero calls and clears those thread-locals in a finally block,
 * so setupClient must come before, and clear after, any method that reads them.
 * XeroCustomerAccount and XeroProductAccount records link each customer or product group, per
 * vendor, to its Xero contact or item ID, so later calls update the existing record instead of
 * creating a new one.
 */
package com.elvevik.plugins.licensing.xero;

import com.google.api.client.auth.oauth2.ClientCredentialsTokenRequest;
import com.google.api.client.auth.oauth2.TokenResponse;
import com.google.api.client.auth.oauth2.TokenResponseException;
import com.google.api.client.http.BasicAuthentication;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.elvevik.api.app.AutowiredExtension;
import com.elvevik.api.app.StartupAware;
import com.elvevik.api.countries.InternationalService;
import com.elvevik.api.db.SearchField;
import com.elvevik.api.db.SingletonObjectDatabase;
import com.elvevik.api.db.TenantAwareObjectDatabase;
import com.elvevik.api.entity.ObjectNotFoundException;
import com.elvevik.api.events.EventService;
import com.elvevik.api.events.EventState;
import com.elvevik.api.events.ObjectEvent;
import com.elvevik.api.events.ObjectUpdateEvent;
import com.elvevik.plugins.crm.Customer;
import com.elvevik.plugins.crm.CustomerAddressType;
import com.elvevik.plugins.crm.CustomerService;
import com.elvevik.plugins.licensing.products.ProductGroup;
import com.elvevik.plugins.licensing.products.ProductGroupService;
import com.elvevik.plugins.licensing.products.ProductUtils;
import com.elvevik.plugins.orders.Order;
import com.elvevik.plugins.orders.OrderLineItem;
import com.elvevik.plugins.orders.Vendor;
import com.xero.api.ApiClient;
import com.xero.api.client.AccountingApi;
import com.xero.api.client.IdentityApi;
import com.xero.models.accounting.Account;
import com.xero.models.accounting.AccountType;
import com.xero.models.accounting.Accounts;
import com.xero.models.accounting.Address;
import com.xero.models.accounting.Contact;
import com.xero.models.accounting.Contacts;
import com.xero.models.accounting.CurrencyCode;
import com.xero.models.accounting.Invoice;
import com.xero.models.accounting.Invoices;
import com.xero.models.accounting.Item;
import com.xero.models.accounting.Items;
import com.xero.models.accounting.LineAmountTypes;
import com.xero.models.accounting.LineItem;
import com.xero.models.accounting.Purchase;
import com.xero.models.accounting.TaxType;
import com.xero.models.identity.Connection;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.file.AccessDeniedException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class XeroAccountingServiceImpl implements XeroAccountingService, StartupAware {

	static Logger log = LoggerFactory.getLogger(XeroAccountingServiceImpl.class);

	public static final String RESOURCE_BUNDLE = "XeroAccountingService";

	/**
	 * The identity base can be overridden by a system property and is read once, when the instance
	 * is built; the token path is appended to it.
	 */
	final String TOKEN_SERVER_URL = System.getProperty("elvevik.xero.identityUrl", "https://identity.xero.com") + "/connect/token";
	/**
	 * One transport and one JSON factory are shared by every token request this service makes.
	 */
	final NetHttpTransport HTTP_TRANSPORT = new NetHttpTransport();
	final JacksonFactory JSON_FACTORY = new JacksonFactory();
	
	@Autowired
	private EventService eventService;

	
	@AutowiredExtension
	private CustomerService customerService;

	@Autowired
	private InternationalService internationalService;

	@Autowired
	private ProductGroupService productService;

	/**
	 * Its enabled flag gates all three listeners; postInvoice called directly does not check it.
	 */
	@Autowired
	private SingletonObjectDatabase<XeroConfiguration> config;

	/**
	 * Maps a customer and vendor pair to the Xero ContactID, stored as a UUID string.
	 */
	@Autowired
	private TenantAwareObjectDatabase<XeroCustomerAccount> customerAccounts;
	
	/**
	 * Maps a product group and vendor pair to the Xero ItemID, not the account ID.
	 */
	@Autowired
	private TenantAwareObjectDatabase<XeroProductAccount> productAccounts;

	/**
	 * Filled by collectToken and passed as the first argument to every AccountingApi call on the
	 * same thread.
	 */
	ThreadLocal<String> accessToken = new ThreadLocal<>();
	
	/**
	 * Tenant ID taken from the first Xero connection the token can reach.
	 */
	ThreadLocal<String> tenant = new ThreadLocal<>();
	
	ThreadLocal<AccountingApi> client = new ThreadLocal<>();

	/**
	 * Registers three listeners that act only on SUCCESS events while the configuration is
	 * enabled. Each catches Throwable and logs it, so no Xero failure propagates back into the
	 * event service.
	 */
	public void onApplicationStartup() {
		eventService.created(ProductGroup.class, (event) -> {
			
			ObjectEvent e = (ObjectEvent) event;
			
			if(e.getState() == EventState.SUCCESS) {
				if(config.getObject(XeroConfiguration.class).getEnabled()) {
					try {
						ProductGroup product = (ProductGroup)e.getObject();
						setupClient(product.getProductVendor());
						try {
							// The inner finally clears the thread-locals whether creation succeeds
							// or throws.
							createProduct(product, product.getProductVendor());
						} finally {
							clear();
						}
					} catch(Throwable t) {
						log.error("Xero setup problem", t);
					}
				}
			}
		});
		
		eventService.updated(ProductGroup.class, (event) -> {
			
			ObjectUpdateEvent e = (ObjectUpdateEvent) event;
			
			if(e.getState() == EventState.SUCCESS) {
				if(config.getObject(XeroConfiguration.class).getEnabled()) {
					try {
						ProductGroup product = (ProductGroup)e.getObject();
						setupClient(product.getProductVendor());
						try {
							// updateProduct logs its own failures, so the outer catch here only
							// sees token or setup errors.
							updateProduct(product, product.getProductVendor());
						} finally {
							clear();
						}
					} catch(Throwable t) {
						log.error("Xero setup problem", t);
					}
				}
			}
		});

		eventService.on("order.completed", Order.class, (event) -> {
			
			ObjectEvent e = (ObjectEvent) event;
			
			if(e.getState() == EventState.SUCCESS) {
				if(config.getObject(XeroConfiguration.class).getEnabled()) {
					// Only invoiced orders with a total above zero are posted; a zero or negative
					// total is skipped.
					if(((Order)e.getObject()).getInvoiced() && ((Order)e.getObject()).getTotal() > 0d) {
						/* Posting can be switched off with a system property */
						if(!Boolean.getBoolean("elvevik.disableXero")) {
							try {
								// throwError is false, so Xero errors are logged inside
								// postInvoice; token failures still throw IOException before its
								// try and land in this catch.
								postInvoice(((Order)e.getObject()), false);
							} catch(Throwable t) {
								log.error("Post invoice failed for " + ((Order)e.getObject()).getOrderReference(), t);
							}
						}
					}
				}
			}
		});
	}

	/**
	 * Delegates to collectToken, which sets the three thread-locals only after the token and
	 * connection calls have both returned.
	 */
	private synchronized void setupClient(Vendor vendor) throws IOException, AccessDeniedException {
		collectToken(vendor);
	}

	/**
	 * Removes all three thread-locals so no token or tenant is left on a pooled thread for the
	 * next task.
	 */
	private synchronized void clear() {
		client.remove();
		accessToken.remove();
		tenant.remove();
	}

	/**
	 * Creates the Xero contact, takes the first contact Xero returns, and records its ContactID
	 * against this customer and vendor. Any failure is logged and rethrown as
	 * IllegalStateException, which postInvoice then handles according to throwError.
	 */
	private synchronized Contact createCustomer(Customer customer, Vendor vendor) {
		try {
			Contacts results = client.get().createContacts(accessToken.get(), tenant.get(), generateContact(new Contact(), customer, vendor), true);
			Contact contact = results.getContacts().get(0);
			XeroCustomerAccount acct = new XeroCustomerAccount();
			acct.setAccountsId(contact.getContactID().toString());
			acct.setCustomer(customer);
			acct.setVendor(vendor);
			customerAccounts.saveOrUpdate(acct);
			return contact;
		} catch(Throwable e) {
			log.error("Customer create failed", e);
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	/**
	 * Fills the given contact in place from the customer's billing address and wraps it in a
	 * Contacts list. When a link record exists, its ContactID is set so Xero matches the existing
	 * contact; when none exists, the contact goes out without an ID. The country code is converted
	 * to a country name through internationalService.
	 */
	private synchronized Contacts generateContact(Contact contact, Customer resource, Vendor vendor) {
		contact.setIsCustomer(true);
		try {
			XeroCustomerAccount acct = customerAccounts.get(XeroCustomerAccount.class, 
					SearchField.eq("customer.uuid", resource.getUuid()),
					SearchField.eq("vendor.uuid", vendor.getUuid()));
			contact.setContactID(UUID.fromString(acct.getAccountsId()));
		} catch(ObjectNotFoundException e) {
		}
		contact.setName(resource.getName());
		contact.setEmailAddress("");
		Address address = new Address();
		address.setAddressType(Address.AddressTypeEnum.STREET);
		address.setAddressLine1(resource.getAddress(CustomerAddressType.Billing).getLine1());
		address.setAddressLine2(resource.getAddress(CustomerAddressType.Billing).getLine2());
		address.setAddressLine3(resource.getAddress(CustomerAddressType.Billing).getLine3());
		address.setAddressLine4("");
		address.setPostalCode(resource.getAddress(CustomerAddressType.Billing).getZip());
		address.setCountry(internationalService.getCountryName(resource.getAddress(CustomerAddressType.Billing).getCountry()));
		contact.setAddresses(Arrays.asList(address));
		return new Contacts().addContactsItem(contact);
	}

	/**
	 * Returns the contact to put on an invoice. With no link record, or when Xero returns no
	 * contact for the stored ID, it falls back to createCustomer; otherwise it overwrites the
	 * fetched contact's fields and sends an update.
	 */
	private synchronized Contact updateCustomer(Customer customer, Vendor vendor) {
		try {
			try {

				XeroCustomerAccount acct = customerAccounts.get(XeroCustomerAccount.class, 
						SearchField.eq("customer.uuid", customer.getUuid()),
						SearchField.eq("vendor.uuid", vendor.getUuid()));
				
				AccountingApi client = this.client.get();					
				Contacts contacts = client.getContact(accessToken.get(), tenant.get(), UUID.fromString(acct.getAccountsId()));
				if(contacts.getContacts().isEmpty()) {
					return createCustomer(customer, vendor);
				}
				Contact contact = contacts.getContacts().get(0);
				// The Contacts wrapper that generateContact returns is discarded; the contact
				// object itself was mutated, and a fresh wrapper is built for the update.
				generateContact(contact, customer, vendor);
				Contacts result = client.updateContact(accessToken.get(), tenant.get(), contact.getContactID(), new Contacts().addContactsItem(contact));
				return result.getContacts().get(0);
			} catch(ObjectNotFoundException e) {
				return createCustomer(customer, vendor);
			}
		} catch(Throwable e) {
			log.error("Customer update failed", e);
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	/**
	 * Renames the linked Xero item to the product group's current name, or creates the account and
	 * item when no link exists. Unlike the customer methods, failures here are only logged and
	 * never thrown.
	 */
	private synchronized void updateProduct(ProductGroup product, Vendor vendor) {
		try {
			try {

				XeroProductAccount acct = productAccounts.get(XeroProductAccount.class, 
						SearchField.eq("product.uuid", product.getUuid()),
						SearchField.eq("vendor.uuid", vendor.getUuid()));
				
				Items items = client.get().getItem(accessToken.get(), tenant.get(), UUID.fromString(acct.getAccountsId()), 2);
				Item item = items.getItems().get(0);
				item.setName(product.getName());
				// Only the name is changed; every other field is sent back as Xero returned it.
				client.get().updateItem(accessToken.get(), tenant.get(), UUID.fromString(acct.getAccountsId()), new Items().addItemsItem(item), 0);
	
			} catch(ObjectNotFoundException e) {
				
				// Create it instead
				createProduct(product, vendor);
				
			}
			
		} catch(Throwable e) {
			log.error("Product update failed", e);
		}
	}

	private synchronized Account generateAccount(Account acc, ProductGroup product) {
		return generateAccount(acc, product.getName(), product.getCode()); 
	}

	/**
	 * Builds a SALES account; the code is cut to its first 10 characters, e.g. "ENTERPRISE-SUITE"
	 * becomes "ENTERPRISE". Invoice lines apply the same cut so that their codes match.
	 */
	private synchronized Account generateAccount(Account acc, String name, String code) {
		acc.setName(name);
		acc.setCode(StringUtils.left(code, 10));
		acc.setType(AccountType.SALES);
		return acc;
	}

	/**
	 * Creates a sales account first, then a sold, non-purchased item whose code is the account's
	 * code and whose sales details point at that account. The new item's ID is stored as the link,
	 * and the account code is returned. The item creation needs the account to exist already, so
	 * the order of these two calls matters.
	 */
	private String createProduct(ProductGroup group, Vendor vendor) throws IOException {
		Account acc = generateAccount(new Account(), group);
		Accounts results = client.get().createAccount(accessToken.get(), tenant.get(), acc);
		// Uses the account as Xero returned it, so the item takes the code Xero actually stored.
		acc = results.getAccounts().get(0);
		Purchase purchase = new Purchase();
		purchase.setAccountCode(acc.getCode());
		Item item = new Item();
		item.setSalesDetails(purchase);
		item.setIsPurchased(false);
		item.setCode(acc.getCode());
		item.setName(group.getName());
		item.setIsSold(true);
		Items itemResults = client.get().createItems(accessToken.get(), tenant.get(), new Items().addItemsItem(item), true, 0);
		XeroProductAccount acct = new XeroProductAccount();
		// updateProduct later fetches the item by this ID.
		acct.setAccountsId(itemResults.getItems().get(0).getItemID().toString());
		acct.setVendor(vendor);
		acct.setProduct(group);
		productAccounts.saveOrUpdate(acct);
		return acc.getCode();
	}

	@Override
	public synchronized void postInvoice(Order order, boolean throwError) throws IOException {

		setupClient(order.getVendor());
		
		try {

			// Collect the customer and contact from Xero 
			updateCustomer(order.getChargingCustomer(), order.getVendor());
			
			// Create the new invoice
			Invoices results = client.get().createInvoices(accessToken.get(), tenant.get(), 
					new Invoices().addInvoicesItem(generateInvoice(new Invoice(), order)), true, 0);		
			
			System.out.println(results.getInvoices().get(0));
		}  catch(Throwable e) {
			log.error("Failed to post invoice", e);
			if(throwError) {
				throw new IllegalStateException(e.getMessage(), e);
			}
		} finally {
			clear();
		}
	}

	/**
	 * Builds an authorised receivable (ACCREC) invoice. The contact is the reseller for reseller
	 * orders and the customer otherwise, and the invoice is dated on the order's effective date. A
	 * paid order is due the same day; an unpaid one is due that date plus the terms' day count,
	 * with Calendar.add carrying into the next month.
	 */
	private synchronized Invoice generateInvoice(Invoice invoice, Order order) throws IOException {
		Customer customer;
		if(order.isResellerOrder()) {
			customer = order.getReseller();
		} else {
			customer = order.getCustomer();
		}
		
		invoice.setContact(updateCustomer(customer, order.getVendor()));
		Calendar c = Calendar.getInstance();
		c.setTime(order.getEffectiveDate());
		invoice.setCurrencyCode(CurrencyCode.fromValue(order.getCurrency().getCode()));
		invoice.setDate(generateDate(c));
		if(order.getPaid()) {
			Calendar c2 = Calendar.getInstance();
			c2.setTime(order.getEffectiveDate());
			invoice.setDueDate(generateDate(c2));
		} else {
			Calendar c2 = Calendar.getInstance();
			c2.setTime(order.getEffectiveDate());
			c2.add(Calendar.DAY_OF_MONTH, order.getTerms().getNumberofDays());
			invoice.setDueDate(generateDate(c2));
		}
		invoice.setReference(order.getCustomerReference());
		invoice.setStatus(Invoice.StatusEnum.AUTHORISED);
		invoice.setType(Invoice.TypeEnum.ACCREC);
		
		// The tax type comes from the charging customer's billing country, which may differ from
		// the invoice contact. GB gives OUTPUT2; any other country gives zero-rated output.
		String country = order.getChargingCustomer().getAddress(CustomerAddressType.Billing).getCountry();
		TaxType taxType = TaxType.ZERORATEDOUTPUT;
		if(country.equals("GB")) {
			taxType = TaxType.OUTPUT2;
		}
	
		List<LineItem> lines = new ArrayList<>();
		
		// Each order line is resolved to its product group, and the group's Xero account and item
		// are created first when no link exists. Both the account code and the item code use the
		// same 10-character cut as createProduct, so they name what was created.
		for(OrderLineItem item : order.getItems()) {
			ProductGroup group = productService.getProduct(ProductUtils.getProduct(item.getProductCode()));
			
			try {
				productAccounts.get(XeroProductAccount.class,
						SearchField.eq("product.uuid", group.getUuid()),
						SearchField.eq("vendor.uuid", order.getVendor().getUuid()));
			} catch(ObjectNotFoundException e) {
				createProduct(group, order.getVendor());
			}
			
			LineItem i = new LineItem();
			i.setAccountCode(StringUtils.left(group.getCode(), 10));
			i.setDescription(item.getDescription());
			// The round trip through BigDecimal returns the same double, so no rounding is
			// applied.
			i.setUnitAmount(new BigDecimal(item.getPrice().doubleValue()).doubleValue());
			i.setItemCode(StringUtils.left(group.getCode(), 10));
			
			BigDecimal lineTotal = new BigDecimal(item.getLineTotal().doubleValue());
			
			i.setLineAmount(lineTotal.doubleValue());
			// The contact customer's discount, or 0 when it is null, is set as the rate on every
			// line.
			i.setDiscountRate(new BigDecimal(customer.getDiscount()== null ? 0d : customer.getDiscount().doubleValue()).doubleValue());
			// longValue drops any fractional part; a quantity of 2.5 is sent as 2.0.
			i.setQuantity(new BigDecimal(item.getQuantity().longValue()).doubleValue());
			i.setTaxType(taxType.name());
	
			lines.add(i);
		}
		
		// An order-level discount becomes one extra line on the DISC account; a discount of 50
		// gives quantity 1 at a unit amount of -50.
		if(order.getDiscount() > 0) {
			LineItem i = new LineItem();
			i.setAccountCode("DISC");
			i.setDescription("Discount");
			i.setUnitAmount(-order.getDiscount());
			i.setQuantity(1.0);
			i.setTaxType(taxType.name());
	
			lines.add(i);
		}
		
		// Amounts are sent tax-exclusive, and Xero adds tax according to each line's tax type.
		invoice.setLineAmountTypes(LineAmountTypes.EXCLUSIVE);
		invoice.setLineItems(lines);
		return invoice;	
	}

	/**
	 * Wraps epoch milliseconds in the /Date(...)/ JSON form; 1000 ms becomes "/Date(1000)/".
	 */
	private String generateDate(Calendar c) {
		return String.format("/Date(%d)/", c.getTimeInMillis());
	}

	
	/**
	 * Runs a client-credentials grant using the vendor's client ID and secret as basic
	 * authentication, then lists that token's Xero connections. A TokenResponseException has its
	 * details logged and is replaced by an IOException that carries a fixed message; other
	 * IOExceptions propagate unchanged.
	 */
	private void collectToken(Vendor vendor) throws IOException, AccessDeniedException {
		
		String clientId = vendor.getClientId();
		String clientSecret = vendor.getClientSecret();
		
		ArrayList<String> scopeList = new ArrayList<>();
	    scopeList.add("accounting.transactions");
	    scopeList.add("accounting.contacts");
	    scopeList.add("accounting.settings");

	    try {

	    	TokenResponse tokenResponse =
			        new ClientCredentialsTokenRequest(HTTP_TRANSPORT, JSON_FACTORY,
			            new GenericUrl(TOKEN_SERVER_URL))
			            .setScopes(scopeList)
			            .setClientAuthentication(
			                new BasicAuthentication(clientId, clientSecret))
			            .execute();

	      System.out.println("Access token collected");
	      
	      ApiClient defaultClient = new ApiClient(
	          System.getProperty("elvevik.xero.url", "https://api.xero.com"), null, null, null, null
	      );

	      IdentityApi idApi = new IdentityApi(defaultClient);
	      // The identity call uses a base URL that a system property can override.
	      List<Connection> connection = idApi.getConnections(tokenResponse.getAccessToken(), null);
	      
	      client.set(AccountingApi.getInstance(new ApiClient()));
	      accessToken.set(tokenResponse.getAccessToken());
	      // Only the first connection is used. An empty list makes get(0) throw
	      // IndexOutOfBoundsException, which is not turned into an IOException.
	      tenant.set(connection.get(0).getTenantId().toString());
	      
	    } catch (TokenResponseException elure) {
	      if (elure.getDetails() != null) {
	        log.error(elure.getDetails().getError());
	        if (elure.getDetails().getErrorDescription() != null) {
	        	log.error(elure.getDetails().getErrorDescription());
	        }
	        if (elure.getDetails().getErrorUri() != null) {
	        	log.error(elure.getDetails().getErrorUri());
	        }
	      } else {
	    	  log.error(elure.getMessage());
	      }
	      throw new IOException("Unable to collect Xero access token");
	    }
	}
}
