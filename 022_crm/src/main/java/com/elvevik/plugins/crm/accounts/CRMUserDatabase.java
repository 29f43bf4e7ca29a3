/*
 * Stores and finds CRM accounts for the platform's user layer, backed by a tenant-aware object
 * database of CRMUser records. Accounts built from a name and email go through updateUser, which
 * fills a missing username and recomputes the email and domain hashes before saving. findUser and
 * the search helpers then query those fields with the lowercased address. Password operations
 * throw or answer false, so accounts carry no local password. At startup it vetoes deleting a
 * customer that still has accounts, and each tenant initialization makes sure a fixed Customers
 * role exists.
 */
package com.elvevik.plugins.crm.accounts;

import com.elvevik.api.db.SearchField;
import com.elvevik.api.db.TenantAwareObjectDatabase;
import com.elvevik.api.entity.ObjectNotFoundException;
import com.elvevik.api.events.EventService;
import com.elvevik.api.events.ObjectEvent;
import com.elvevik.api.permissions.PermissionService;
import com.elvevik.api.role.Role;
import com.elvevik.api.role.RoleService;
import com.elvevik.api.template.ObjectTemplate;
import com.elvevik.api.template.TemplateService;
import com.elvevik.api.tenant.Tenant;
import com.elvevik.api.tenant.TenantAware;
import com.elvevik.api.user.User;
import com.elvevik.api.user.UserDatabase;
import com.elvevik.api.user.UserDatabaseCapabilities;
import com.elvevik.plugins.crm.Customer;
import com.elvevik.plugins.crm.CustomerService;
import com.elvevik.utils.Utils;

import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Objects;
import java.util.Set;

import javax.annotation.PostConstruct;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class CRMUserDatabase implements UserDatabase, TenantAware {

	/**
	 * A fixed identifier lets createCustomerRole test for the role on every tenant initialization
	 * and create it only once.
	 */
	private static final String CUSTOMER_ROLE_UUID = "6b464868-9039-40a4-84b0-c0bd74c84e34";

	private static Logger log = LoggerFactory.getLogger(CRMUserDatabase.class);
	
	@Autowired
	private TenantAwareObjectDatabase<CRMUser> objectDatabase;
	
	@Autowired
	private TemplateService  templateService; 
	
	@Autowired
	private EventService eventService;
	
	@Autowired
	private RoleService roleService;
	
	@Autowired
	private PermissionService permissionService;
	
	@Autowired
	private CustomerService customerService;

	private final static Set<UserDatabaseCapabilities> capabilities = Set.of(
		UserDatabaseCapabilities.CREATE,
		UserDatabaseCapabilities.UPDATE,
		UserDatabaseCapabilities.DELETE,
		UserDatabaseCapabilities.LOGON
	);
	
	@PostConstruct
	private void postConstruct() {
		// Registers a listener for Customer deletion that counts accounts whose customer.uuid
		// matches the deleted customer. Any match makes the deleting event throw
		// IllegalStateException.
		eventService.eventRegistrations(() -> {
			eventService.deleting(Customer.class, (event) -> {
				
				if(objectDatabase.count(CRMUser.class,
						SearchField.eq("customer.uuid", ((Customer) ((ObjectEvent) event).getObject()).getUuid())) > 0) {
					throw new IllegalStateException("You cannot delete a customer account that has active user accounts!");
				}
				
			});
		});
	}
	
	@Override
	public CRMUser createUser(String username, String name, String email, char[] password,
			boolean passwordChangeRequired) {
		
		// Requires write permission on "users", then builds an enabled account that the second
		// createUser saves.
		permissionService.assertWrite("users");
		
		var user = new CRMUser();
		user.setUsername(username);
		user.setName(name);
		user.setEmail(email);
		user.setEnabled(true);
		
		createUser(user, password, passwordChangeRequired);
		
		return user;
	}

	
	@Override
	public void deleteUser(User user) {
		permissionService.assertWrite("users");
		// A User that is not a CRMUser makes this cast throw ClassCastException. isDatabaseUser
		// tells callers which users belong to this database.
		objectDatabase.delete((CRMUser)user);
	}

	@Override
	public ObjectTemplate getUserTemplate() {
		return templateService.get(CRMUser.RESOURCE_KEY);
	}

	@Override
	public boolean isDatabaseUser(User user) {
		return user instanceof CRMUser;
	}


	@Override
	public Class<CRMUser> getUserClass() {
		return CRMUser.class;
	}
	
	@Override
	public Set<UserDatabaseCapabilities> getCapabilities() {
		return capabilities;
	}

	@Override
	public void updateUser(User user) {
		
		CRMUser c = (CRMUser) user;
		
		/**
		 * Generate a unique username from the user's name when none is set.
		 */
		if(StringUtils.isBlank(user.getUsername())) {
			
			// This is the counter for the two-digit suffix. If the short name comes back as
			// "jsmith", the loop tries "jsmith01", then "jsmith02", and so on, checking each with
			// a username count until one is unused. Past 99 the suffix grows to three digits.
			int i = 1;
			var name = Utils.generateShortName(c.getName().toLowerCase().replaceAll("\\s+", ""),  8);
			
			String username;
			do {
				username = name + String.format("%02d", i++);
			}while(objectDatabase.count(CRMUser.class, SearchField.eq("username", username)) > 0);
			
			user.setUsername(username);
			
		}
		var domain = StringUtils.substringAfterLast(c.getEmail().toLowerCase(), "@");

		var domainHash = DigestUtils.sha512Hex(domain);
		var emailHash = DigestUtils.sha512Hex(c.getEmail().toLowerCase());
		
		c.setEmailHash(emailHash);
		c.setDomainHash(domainHash);
		
		// Import mode is switched on by the JVM system property elvevik.importUsers=true.
		if(Boolean.getBoolean("elvevik.importUsers")) {
			/**
			 * If this is an import, then do our best to assign this contact to a Client
			 * based on matching domain names.
			 */
			if(objectDatabase.count(CRMUser.class, SearchField.eq("emailHash", c.getEmail().toLowerCase())) > 0) {
				throw new IllegalStateException("Not importing user because of duplicate email " + c.getEmail());
			}
			
			// Gathers accounts on the same domain. Those without a customer are skipped. All the
			// rest must share one customer, so a domain split across two customers throws instead
			// of picking one.
			var existingUsers = objectDatabase.searchObjects(CRMUser.class,
					SearchField.eq("resourceKey", CRMUser.RESOURCE_KEY),
					SearchField.eq("domainHash", domain));
			if(!existingUsers.isEmpty()) {
				Customer cust = null;
				for(var existingUser : existingUsers) {
					if(Objects.isNull(existingUser.getCustomer())) {
						continue;
					}
					if(log.isInfoEnabled()) {
						log.info("Checking customer " + existingUser.getCustomer().getName());
					}
					if(Objects.isNull(cust)) {
						cust = existingUser.getCustomer();
					} else {
						if(!cust.equals(existingUser.getCustomer()))
							throw new IllegalStateException("Unexpected multiple cutomers for domain " + domain);
					}
				}
				
				if(Objects.isNull(cust)) {
					return;
				}
				
				if(log.isInfoEnabled()) {
					log.info("Assosicating {} with user id {} with customer {}", 
							c.getEmail().toLowerCase(), c.getUsername(), cust.getName());
				}
				
				c.setCustomer(cust);
				objectDatabase.saveOrUpdate((CRMUser)user);
				
			}
		} else
			objectDatabase.saveOrUpdate((CRMUser)user);

	}
	
	@Override
	public void createUser(User user, char[] password, boolean passwordChangeRequired) {
		// A null or empty password skips setPassword, which always throws
		// UnsupportedOperationException in this class. A non-empty password therefore makes
		// creation fail before anything is saved.
		if(Objects.nonNull(password) && password.length > 0) {
			setPassword(user, password, passwordChangeRequired);
		}
		objectDatabase.saveOrUpdate((CRMUser)user);
	}

	@Override
	public Integer weight() {
		return Integer.MIN_VALUE + 2;
	}
	
	@Override
	public User findUser(String username) {
		
		// Matches the login text either as a username, exactly as given, or as an email address,
		// lowercased, which is the form EmailHashTransformer hashes for the emailHash column.
		Collection<? extends User> users = objectDatabase.searchObjects(CRMUser.class,
			SearchField.or(
				SearchField.eq("username", username),
				SearchField.eq("emailHash", username.toLowerCase())
			)
		);
		
		if(users.isEmpty()) {
			// createUser(name, emailAddress, companyName) catches this exception to create a new
			// account instead.
			throw new ObjectNotFoundException("Bad username or password");
		}
		
		/**
		 * If necessary, try to choose a user with an associated customer
		 */
		if(users.size() > 1) {
			
			// When there are several matches, such as one account's username equalling another's
			// email, the first account linked to a customer wins. If none has a customer,
			// iteration order decides.
			for(var user : users) {
				if(user instanceof CRMUser u) {
					if(Objects.nonNull(u.getCustomer())) {
						return user;
					}
				}
			}
			
			return users.iterator().next();
		}
		
		return users.iterator().next();
	}

	@Override
	public void setPassword(User user, char[] password, boolean passwordChangeRequired) {
		// Always throws. verifyPassword, hasPassword and canChangePassword likewise answer false,
		// so no password ever validates here.
		throw new UnsupportedOperationException(); 
	}

	@Override
	public boolean verifyPassword(User user, char[] password) {
		return false;
	}

	@Override
	public void registerLogin(User user) {
		objectDatabase.saveOrUpdate((CRMUser)user);
	}

	public Collection<CRMUser> searchUsers(String emailAddress, Customer customer) {
		return searchObjects(CRMUser.class, 
			SearchField.eq("customer.uuid", customer.getUuid()),
			SearchField.eq("emailHash", emailAddress.toLowerCase())
		);
	}
	
	public Collection<CRMUser> searchUsers(Customer customer) {
		return searchObjects(CRMUser.class, 
			SearchField.eq("customer.uuid", customer.getUuid()));
	}
	
	public Collection<CRMUser> searchObjects(Class<CRMUser> clz, SearchField... fields) {
		return objectDatabase.searchObjects(clz, fields);
	}


	public Collection<CRMUser> usersWithEmail(String emailAddress) {
		return searchObjects(CRMUser.class, SearchField.eq("emailHash", emailAddress.toLowerCase()));
	}
	
	@Override
	public void initializeTenant(Tenant tenant, boolean newSchema) {
		createCustomerRole();
	}
	
	private void createCustomerRole() {
		try {
			// The lookup serves as an existence test. Only ObjectNotFoundException leads to
			// creating the system role for all users with the CRM template, so an existing role is
			// left unchanged.
			roleService.getRoleByUUID(CUSTOMER_ROLE_UUID);
		} catch(ObjectNotFoundException e) {
			var role = new Role();
			role.setUuid(CUSTOMER_ROLE_UUID);
			role.setName("Customers");
			role.setSystem(true);
			role.setAllUsers(true);
			role.getUserTemplates().add(CRMUser.RESOURCE_KEY);
			roleService.saveOrUpdate(role);
		}
	}

	public boolean isRegistered(Customer customer, String emailAddress) {
		
		return objectDatabase.count(CRMUser.class, 
			SearchField.eq("customer.uuid", customer.getUuid()),
			SearchField.eq("emailHash", emailAddress.toLowerCase()))
				> 0;
	}

	@Override
	public boolean isRegisteredEmail(String emailAddress) {
		return objectDatabase.count(CRMUser.class, 
			SearchField.eq("emailHash", emailAddress.toLowerCase()))
				> 0;
	}
	
	/**
	 * Register the user's personal information (name and email), attaching it to the given customer. 
	 */
	public void register(Customer customer, String name, String emailAddress) {
		
		// Stops only when the email is already registered to this same customer. The same email
		// under another customer still gets a new account.
		if(isRegistered(customer, emailAddress)) {
			return;
		}
		
		var user = new CRMUser();
		user.setCustomer(customer);
		user.setEmail(emailAddress);
		user.setName(name);
		
		updateUser(user);
	}
	
	public CRMUser createCustomerAccount(String fromName, String fromEmail) {
		var user = new CRMUser();
		user.setName(fromName);
		user.setEmail(fromEmail);
		// Works like register but without a customer. No username is set, so updateUser generates
		// one along with the hashes.
		updateUser(user);
		return user;
	}

	public long countAccounts(Customer customer) {
		return objectDatabase.count(CRMUser.class,
				SearchField.eq("customer.uuid", customer.getUuid()));
	}

	@Override
	public Iterable<User> allObjects() {
		// Wraps the list because Java generics do not let an Iterable<CRMUser> be returned as
		// Iterable<User>.
		return new UserIterable(objectDatabase.list(CRMUser.class));
	}

	@Override
	public User getUserByUUID(String uuid) {
		return objectDatabase.get(uuid, CRMUser.class);
	}

	@Override
	public void enableUser(User user) {
		user.setEnabled(true);
		objectDatabase.saveOrUpdate((CRMUser)user);
	}

	@Override
	public void disableUser(User user) {
		user.setEnabled(false);
		objectDatabase.saveOrUpdate((CRMUser)user);
	}

	public Collection<CRMUser> getAccounts(Customer customer) {
		return objectDatabase.searchObjects(CRMUser.class,
				SearchField.eq("customer.uuid", customer.getUuid()));
	}


	@Override
	public User createUser(String name, String emailAddress, String companyName) {
		
		CRMUser user;
		
		// Reuses an account found by username or email. A result that is not a CRMUser is treated
		// as not found, so a new CRM account is created.
		try {
			var u = findUser(emailAddress);
			if(u instanceof CRMUser us) 
				user = us;
			else
				throw new ObjectNotFoundException("");
			
		}catch(ObjectNotFoundException e) {
			/* Must be new */
			user = createCustomerAccount(name, emailAddress);
		}
		
		// Only links accounts that have no customer. The customer is looked up by companyName, or
		// created and saved if missing, and the account is then saved through updateUser. An
		// account that already has a customer keeps it whatever companyName says.
		if(Objects.isNull(user.getCustomer())) {
			
			Customer customer;
			try {
				customer = customerService.getCustomerByName(companyName);
			}catch(ObjectNotFoundException e2) {
				customer = new Customer();
				customer.setName(companyName);
				customerService.saveOrUpdate(customer);
			}
			
			user.setCustomer(customer);
			updateUser(user);
		}
		
		return user;
	}

	@Override
	public boolean canChangePassword(User currentUser) {
		return false;
	}

	@Override
	public boolean hasPassword(User u) {
		return false;
	}

	@Override
	public Date getPasswordExpiry(User user) {
		return null;
	}

	public Collection<CRMUser> searchUsersByDomain(String email) {
		return objectDatabase.searchObjects(CRMUser.class, 
				SearchField.eq("domainHash", StringUtils.substringAfterLast(email.toLowerCase(), "@")));
	}

	/**
	 * Adapts the database's Iterable<CRMUser> to Iterable<User>. Each iterator() call wraps a
	 * fresh underlying iterator.
	 */
	class UserIterable implements Iterable<User> {
		
		Iterable<CRMUser> iterator;
		
		public UserIterable(Iterable<CRMUser> iterator) {
			this.iterator = iterator;
		}

		@Override
		public Iterator<User> iterator() {
			return new ConvertingIterator(iterator.iterator());
		}
		
		/**
		 * Delegates hasNext and next, and next may declare CRMUser because return types can
		 * narrow. remove is not overridden, so Iterator's default throws
		 * UnsupportedOperationException.
		 */
		class ConvertingIterator implements Iterator<User> {
			
			Iterator<CRMUser> iterator;
			
			public ConvertingIterator(Iterator<CRMUser> iterator) {
				this.iterator = iterator;
			}

			@Override
			public boolean hasNext() {
				return iterator.hasNext();
			}

			@Override
			public CRMUser next() {
				return iterator.next();
			}
			
		}
		
	}


}
