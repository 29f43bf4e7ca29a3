/*
 * Implements customer operations on top of the UUID object service, persisting through
 * objectDatabase or saveOrUpdate. The mailing-list calls build JSON bodies and send them to
 * SendGrid's marketing contacts API, using the second API key from the stored SendGrid
 * configuration. At tenant initialisation a listener is registered so that deleting a User
 * unsubscribes that user's email. Related-customer lookups combine the customers of CRM accounts
 * sharing an email with the output of each CustomerResolver bean.
 */
package com.elvevik.plugins.crm;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.elvevik.api.app.ApplicationServiceImpl;
import com.elvevik.api.app.StartupAware;
import com.elvevik.api.cache.CacheService;
import com.elvevik.api.db.SearchField;
import com.elvevik.api.db.SystemSingletonObjectDatabase;
import com.elvevik.api.entity.AbstractUUIDObjectServceImpl;
import com.elvevik.api.entity.ObjectException;
import com.elvevik.api.entity.ObjectNotFoundException;
import com.elvevik.api.events.EventService;
import com.elvevik.api.events.ObjectEvent;
import com.elvevik.api.tenant.Tenant;
import com.elvevik.api.tenant.TenantAware;
import com.elvevik.api.user.User;
import com.elvevik.plugins.crm.accounts.CRMUser;
import com.elvevik.plugins.crm.accounts.CRMUserDatabase;
import com.elvevik.plugins.email.SendGridConfiguration;
import com.sendgrid.Method;
import com.sendgrid.Request;
import com.sendgrid.Response;
import com.sendgrid.SendGrid;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CustomerServiceImpl extends AbstractUUIDObjectServceImpl<Customer> implements CustomerService, TenantAware, StartupAware {

	final static Logger log = LoggerFactory.getLogger(CustomerServiceImpl.class);
	
	@Autowired
	private CacheService cacheService;
	
	@Autowired
	private SystemSingletonObjectDatabase<SendGridConfiguration> config;
	
	@Autowired
	private EventService eventService;
	
	@Override
	protected Class<Customer> getResourceClass() {
		return Customer.class;
	}
	
	@Override
	public void initializeTenant(Tenant tenant, boolean newSchema) {
		// The newSchema flag is not consulted, so a listener is added on each tenant
		// initialisation.
		eventService.deleted(User.class, (ObjectEvent<User> e) -> unsubscribe(e.getObject()));
	}

	@Override
	public void onApplicationStartup() {
	}

	@Override
	public Collection<Customer> relatedCustomers(CRMUser user) {
		
		// Get the cache for related customers
		Map<String,Collection> cache = cacheService.getCacheOrCreate("relatedCustomers", String.class, Collection.class, Duration.ofMinutes(15).toMillis());
		
		// Start from any cached results; customers of every account sharing the user's email address,
		// and the customers resolved as related to them, are added below.
		Collection results = cache.getOrDefault(user.getUuid(), new HashSet<>());
		
		// Resolvers are fetched once and applied to the customer of each matching account, and
		// accounts without a customer are skipped. With the default HashSet, a customer reached
		// through several accounts or resolvers collapses according to Customer equality.
		Collection<CustomerResolver> resolvers = ApplicationServiceImpl.getInstance().getBeans(CustomerResolver.class);
		for(CRMUser u : ApplicationServiceImpl.getInstance().getBean(CRMUserDatabase.class).usersWithEmail(user.getEmail())) {
			if(Objects.nonNull(u.getCustomer())) {
				for(CustomerResolver resolver : resolvers) {
					results.addAll(resolver.resolveRelated(u.getCustomer()));
				}
				results.add(u.getCustomer());
			}
		}
		return results;
	}

	@Override
	public Customer getCustomerByName(String companyName) {
		return objectDatabase.get(Customer.class, SearchField.eq("name", companyName));
	}
	
	@Override
	public void addCustomerTags(Customer customer, Collection<String> newTags) {
		// Works on a copy, so the caller's collection is left untouched, and saves only if at
		// least one tag is new. Example: existing {a, b} and new [b, c] leave [c], which is added
		// before a single save.
		Collection<String> tags = new ArrayList<>(newTags);
		tags.removeAll(customer.getTags());
		if(!tags.isEmpty()) {
			customer.getTags().addAll(tags);
			saveOrUpdate(customer);
		}
	}
	
	@Override
	public void removeCustomerTags(Customer customer, Collection<String> existingTags) {
		// Saves only when the tag count changed, so removing tags the customer does not have
		// causes no write.
		var count = customer.getTags().size();
		customer.getTags().removeAll(existingTags);
		if(customer.getTags().size() != count)
			saveOrUpdate(customer);
	}


	@Override
	public void registerMailingList(String ...emailAddresses) {
		
		try {
			ObjectMapper mapper = new ObjectMapper();
			StringBuilder b = new StringBuilder();
			b.append("{\"contacts\": [\n");
			
			for(String emailAddress : emailAddresses) {
				// The header written above is exactly 15 characters, so the length exceeds 15 only
				// after the first contact. This puts a comma before every contact except the
				// first. With no arguments, the body is an empty contacts array.
				if(b.length() > 15) {
					b.append(",\n");
				}
				
				b.append("   {\"email\": ");
				// Jackson writes each address as a quoted JSON string with special characters
				// escaped.
				b.append(mapper.writeValueAsString(emailAddress));
				b.append("}");
			}
			
			b.append("\n]}");
			
			SendGridConfiguration sgc = config.getObject(SendGridConfiguration.class);
			SendGrid sg = sendGrid(sgc.getApiKey2());
			Request request = new Request();
			request.setMethod(Method.PUT);
			request.setEndpoint("/marketing/contacts");
			request.setBody(b.toString());
			Response response = sg.api(request);
			
			// Any status other than 202 becomes an IllegalStateException carrying the response
			// body. It is thrown outside the IOException handler, so it propagates without being
			// logged here.
			if(response.getStatusCode()!=202) {
				throw new IllegalStateException(response.getBody());
			}
			
		} catch (IOException ex) {
			// I/O failures are logged and rethrown as IllegalStateException, the same type used
			// for a bad status.
			log.error("Failed to add email address to mailing list", ex);
			throw new IllegalStateException(ex.getMessage(), ex);
		}

	}
	
	@Override
	public void unsubscribe(User user) {
		
		
		try {
			
			StringBuilder b = new StringBuilder();
			b.append("{\"emails\": [\n");
			// The search body holds a single JSON string: the user's email.
			b.append(new ObjectMapper().writeValueAsString(user.getEmail()));
			
		    b.append("\n]}");
			
			SendGridConfiguration sgc = config.getObject(SendGridConfiguration.class);
			SendGrid sg = sendGrid(sgc.getApiKey2());
			Request request = new Request();
			request.setMethod(Method.POST);
			request.setEndpoint("/marketing/contacts/search/emails");
			request.setBody(b.toString());
			Response response = sg.api(request);
		
			ObjectMapper m = new ObjectMapper();
			JsonNode n = m.readTree(response.getBody());
			
			/* We now have the contact id */
			var id = n.get("result").get(user.getEmail().toLowerCase()).get("contact").get("id").textValue();
			
			// The delete runs only once the contact id is known, and passes it as the ids query
			// parameter. A status other than 202 is logged with the body and reported as an
			// IllegalStateException naming the email.
			try {
				request = new Request();
				request.setMethod(Method.DELETE);
				request.setEndpoint("/marketing/contacts");
				request.addQueryParam("ids", id);
				response = sg.api(request);
				
				if(response.getStatusCode()!=202) {
					log.error("Failed to delete user {}", response.getBody());
					throw new IllegalStateException("Failed to delete user " + user.getEmail());
				}
				
				log.info("Unsubscribed {}", user.getEmail());
				
			}
			catch(IOException ex) {
				throw new IllegalStateException(ex.getMessage(), ex);
			}
			
		}
		catch(IOException ex) {
			throw new IllegalStateException(ex.getMessage(), ex);
		}
		
	}

	/**
	 * SendGrid's API, or the plain-HTTP host:port of setting elvevik.sendgrid.host (a stand-in on
	 * this machine).
	 */
	private static SendGrid sendGrid(String apiKey) {
		var host = System.getProperty("elvevik.sendgrid.host");
		// An unset or blank property selects the default client.
		if(host == null || host.isBlank()) {
			return new SendGrid(apiKey);
		}
		var sg = new SendGrid(apiKey, true);
		sg.setHost(host);
		return sg;
	}

	@Override
	public Iterator<Customer> iterateCustomers() {
		return objectDatabase.list(Customer.class).iterator();
	}

	@Override
	public void updateCustomerName(String uuid, String customerName) {
		// The save goes straight to objectDatabase, not through saveOrUpdate as the tag methods
		// do.
		Customer customer = getObjectByUUID(uuid);
		customer.setName(customerName);
		objectDatabase.saveOrUpdate(customer);
	}

	@Override
	public void updateCustomerAddress(String uuid, String line1, String line2, String line3, String zip, String country) {
		var customer = getObjectByUUID(uuid);
		CustomerAddress addr;
		// A missing Billing address shows up as the ObjectException from Customer.getAddress, and
		// a new Billing address takes its place.
		try {
			addr = customer.getAddress(CustomerAddressType.Billing);
		} catch(ObjectException e) {
			addr = new CustomerAddress();
			addr.setType(CustomerAddressType.Billing);
		}
		addr.setLine1(line1);
		addr.setLine2(line2);
		addr.setLine3(line3);
		addr.setZip(zip);
		addr.setCountry(country);
		// Removing and then re-adding puts the updated instance in the collection whether it was
		// found or newly created, before the customer is saved.
		customer.getAddresses().remove(addr);
		customer.getAddresses().add(addr);
		objectDatabase.saveOrUpdate(customer);
	}
}
