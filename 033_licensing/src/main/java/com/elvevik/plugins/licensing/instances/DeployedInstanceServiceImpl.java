/*
 * Spring service that keeps track of deployed product instances that call in. It creates or
 * refreshes each instance record and counts one usage hit per product per day. It applies the
 * product's new-instance policy, which can issue an evaluation or a zero-priced free license with
 * its own order and customer. It attaches licenses and orders to instances, either after verifying
 * a user's SSH key signature or when an instance's current order changes. It marks instances
 * cancelled when their order is cancelled, and purges instances that have not called in for 30
 * days. The instance, license and order stores are shared by all these paths. The event handlers
 * exist only after onApplicationStartup has run.
 */
package com.elvevik.plugins.licensing.instances;

import com.elvevik.api.app.AutowiredExtension;
import com.elvevik.api.app.StartupAware;
import com.elvevik.api.db.SearchField;
import com.elvevik.api.db.TenantAwareObjectDatabase;
import com.elvevik.api.entity.AbstractUUIDObjectServceImpl;
import com.elvevik.api.entity.ObjectNotFoundException;
import com.elvevik.api.entity.ObjectService;
import com.elvevik.api.events.EventService;
import com.elvevik.api.events.ObjectEvent;
import com.elvevik.api.events.ObjectUpdateEvent;
import com.elvevik.api.ip.IPResolutionService;
import com.elvevik.api.permissions.AccessDeniedException;
import com.elvevik.api.repository.UUIDReference;
import com.elvevik.api.servlet.Request;
import com.elvevik.api.stats.UsageService;
import com.elvevik.plugins.conversations.CommentSource;
import com.elvevik.plugins.conversations.ConversationService;
import com.elvevik.plugins.crm.Customer;
import com.elvevik.plugins.crm.CustomerService;
import com.elvevik.plugins.crm.accounts.CRMUser;
import com.elvevik.plugins.crm.accounts.CRMUserDatabase;
import com.elvevik.plugins.keys.AuthorizedKey;
import com.elvevik.plugins.keys.AuthorizedKeyService;
import com.elvevik.plugins.licensing.License;
import com.elvevik.plugins.licensing.LicenseService;
import com.elvevik.plugins.licensing.conversations.InstanceConversationStarter;
import com.elvevik.plugins.licensing.products.LicensedProduct;
import com.elvevik.plugins.licensing.products.NewInstancePolicy;
import com.elvevik.plugins.licensing.products.ProductGroup;
import com.elvevik.plugins.licensing.products.ProductGroupService;
import com.elvevik.plugins.licensing.products.ProductUtils;
import com.elvevik.plugins.orders.Order;
import com.elvevik.plugins.orders.OrderService;
import com.elvevik.plugins.orders.OrderState;
import com.elvevik.plugins.orders.currency.Currency;
import com.elvevik.plugins.orders.currency.CurrencyService;
import com.elvevik.utils.Utils;
import com.sshtools.common.publickey.SshKeyUtils;
import com.sshtools.common.ssh.SshException;
import com.sshtools.common.util.Base64;
import com.sshtools.common.util.ByteArrayWriter;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.jline.utils.Log;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Licenses are saved through licenseDatabase when attached, so the license and the instance end up
 * pointing at each other.
 */
@Service
public class DeployedInstanceServiceImpl extends AbstractUUIDObjectServceImpl<DeployedInstance> implements DeployedInstanceService, StartupAware {

	/**
	 * Usage category under which cleanInstances logs one unit, keyed by the deleted instance's
	 * UUID.
	 */
	private static final String DELETED_INSTANCE = "DeletedInstance";

	static Logger log = LoggerFactory.getLogger(DeployedInstanceServiceImpl.class);
	
	@Autowired
	private TenantAwareObjectDatabase<DeployedInstance> instanceDatabase; 
	
	@Autowired
	private TenantAwareObjectDatabase<License> licenseDatabase; 
	
	@Autowired
	private ProductGroupService productService;
	

	@Autowired
	private EventService eventService;
	
	@AutowiredExtension
	private OrderService orderService;
	
	@Autowired
	private LicenseService licenseService;
	
	@AutowiredExtension
	private CRMUserDatabase accountDatabase;
	
	@AutowiredExtension
	private AuthorizedKeyService keyService;
	
	@Autowired
	private ObjectService objectService;
	
	@Autowired
	private IPResolutionService ipService; 
	
	@AutowiredExtension
	private CurrencyService currencyService; 
	
	@AutowiredExtension
	private CustomerService customerService; 
	
	@Autowired
	private UsageService usageService; 
	
	@AutowiredExtension
	private ConversationService conversationService; 
	
	@AutowiredExtension
	private CRMUserDatabase userDatabase;
	
	@Autowired
	private TenantAwareObjectDatabase<InstanceConversationStarter> starterDatabase;
	
	@Override
	protected Class<DeployedInstance> getResourceClass() {
		return DeployedInstance.class;
	}

	/**
	 * Access is checked first: the user's keys must include an unexpired key with this
	 * fingerprint, and that key must have signed the request. Only then does the latest license
	 * for the user's customer and product code get attached through its order. A missing key or a
	 * bad signature throws AccessDeniedException. A missing license, or an IO or SSH failure,
	 * throws IllegalStateException.
	 */
	@Override
	public void attachAccountToInstance(DeployedInstance instance, String productCode, String userName,
			String userEmail, String fingerprint, Long nonce, String signature) {
		var selectedAccount = (CRMUser) accountDatabase.findUser(userName);
		
		AuthorizedKey selectedKey = null;
		// Keys with another fingerprint, or with an expiry already in the past, are skipped. A
		// null expiry counts as never expiring, and the first key that passes is used.
		for(var key : keyService.getAuthorizedKeys(selectedAccount)) {
			if(!key.getFingerprint().equals(fingerprint))
				continue;
			if(Objects.nonNull(key.getExpires()) && key.getExpires().before(Utils.now())) {
				if(log.isInfoEnabled()) {
					log.info("The key {} for user {} has expired", fingerprint, userName);
				}
				continue;
			}
			selectedKey = key;
			break;
		}
		
		if(Objects.isNull(selectedAccount) || Objects.isNull(selectedKey)) {
			if(log.isInfoEnabled()) {
				log.info("The key {} could not be found for user {}", fingerprint, userName);
			}
			throw new AccessDeniedException();
		}
		// The signed bytes are rebuilt in this exact order using SSH wire encoding: four strings
		// followed by a 64-bit nonce. The client must sign identical bytes, so reordering or
		// re-encoding any field makes every signature fail.
		try (var msg = new ByteArrayWriter()) {
			
			msg.writeString(instance.getUuid());
			msg.writeString(userName);
			msg.writeString(userEmail);
			msg.writeString(fingerprint);
			msg.writeUINT64(nonce);
			
			// The signature arrives Base64-encoded, and the public key is parsed from the key text
			// stored on the AuthorizedKey.
			var sig = Base64.decode(signature);
			var key = SshKeyUtils.getPublicKey(selectedKey.getPublicKey());
			
			if(!key.verifySignature(sig, msg.toByteArray())) {
				if(log.isInfoEnabled()) {
					log.info("An invalid signature was provided for key {} by user {}", fingerprint, userName);
				}
				throw new AccessDeniedException();
			}
			
			var license = licenseService.getLatestLicense(selectedAccount.getCustomer(), productCode);
			
			if(Objects.isNull(license)) {
				if(log.isInfoEnabled()) {
					log.info("There is no current license for user {} with product code {}", userName, productCode);
				}
				throw new IllegalStateException("User authenticated but no license exists for product code " + productCode);
			}
			
			// license.getOrder() is only a reference, so the private overload loads the Order
			// before copying license and customer details onto the instance.
			attachToInstance(license, license.getOrder(), productCode, instance);
		} catch (IOException | SshException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	/**
	 * Loads the instance by UUID or builds a new one, records this contact and applies the
	 * product's new-instance policy. It then saves the record unless it is a development instance,
	 * and opens a conversation when the instance still has no license key. An unknown product code
	 * throws IllegalStateException before anything is stored.
	 */
	@Override
	public DeployedInstance registerOrGetInstance(String uuid, String productCode, String companyName, String userName,
			String userEmail) {
		
		var now = Utils.now();
		
		if(log.isInfoEnabled()) {
			log.info("Registering {} instance for {}/{}", productCode, companyName, userName);
		}
		
		var product = productService.getProduct(productCode);
		
		if(Objects.isNull(product)) {
			throw new IllegalStateException("Product does not exist! " + productCode);
		}
		
		// Development instances need all three conditions: a company-name prefix, a marker in the
		// user name, and one of two email domains. The policy is still applied to them, but the
		// record itself is not saved below.
		boolean isDevelopment = companyName.toUpperCase().startsWith("EXAMPLECORP") && 
				userName.toUpperCase().contains("DEVELOPMENT") && (
						userEmail.endsWith("@examplecorp.example") || userEmail.endsWith("@examplecorp-labs.example"));
		DeployedInstance inst;
		try {
			inst = instanceDatabase.get(uuid, DeployedInstance.class);
			// An existing record keeps its stored fields; only the product is refreshed from the
			// current product definition.
			inst.setProduct(product);
		} catch (ObjectNotFoundException e) {
			inst = new DeployedInstance();
			inst.setUuid(uuid);
			inst.setFirstContact(now);
			inst.setName(companyName);
			inst.setUsername(userName);
			inst.setEmail(userEmail);
			inst.setProduct(product);
			// Starting with yesterday as the expiry makes a fresh instance count as expired until
			// a license sets a real date.
			inst.setLicenseExpires(Utils.yesterday());
			inst.setServices(new ArrayList<>());
		}
		
		// "New" means no license key yet, not a missing record, so a saved instance that never
		// received a key is treated as new again on its next call.
		var isNew = StringUtils.isBlank(inst.getLicenseKey());
		
		// This must run before lastContact is overwritten below. If the last contact was
		// yesterday, the counter increments. A second call later today then sees lastContact set
		// to a time today, which is not before today, so the counter does not increment again.
		if(Objects.isNull(inst.getLastContact()) || inst.getLastContact().before(Utils.today())) {
			usageService.incrementDailyValue(generateUsageKey(product));
		}
		
		inst.setLastContact(now);
		inst.setIpAddress(Request.getRemoteAddress());
		
		if(product instanceof LicensedProduct) {
			var lp = (LicensedProduct)product;
			// ISSUE_EVALUATION only acts on new instances. The evaluation-then-free policy gives
			// an evaluation first, then a renewing free license once the stored expiry has passed.
			// Both free-license policies always call issueFreeLicense, and only the AUTO_REPEAT
			// variant allows renewal. Any other policy changes nothing.
			switch(lp.getNewPolicy()) {
			case ISSUE_EVALUATION:
				if(isNew) {
					issueEvaluation(lp, inst, companyName);
				}
				break;
			case ISSUE_EVALUATION_THEN_FREE_AUTO_REPEAT:
				if(isNew) {
					issueEvaluation(lp, inst, companyName);
				} else {
					if(inst.getLicenseExpires().before(now)) {
						issueFreeLicense(lp, inst, companyName, userName, userEmail, true);
					}
				}
				break;
			case ISSUE_FREE_LICENSE:
			case ISSUE_FREE_LICENSE_AUTO_REPEAT:
				issueFreeLicense(lp, inst, companyName, userName, userEmail, lp.getNewPolicy() == NewInstancePolicy.ISSUE_FREE_LICENSE_AUTO_REPEAT);
				break;
			default:
				break;
			}
		}
		
		// A development instance is still returned with its license details, but it is never
		// persisted.
		if(!isDevelopment)
			instanceDatabase.saveOrUpdate(inst);
		
		// Runs after the save, using the username, email and name held on the instance.
		if(isNew) {
			createConversation(inst);
		}
		
		return inst;
	}

	/**
	 * Looks up the "instanceStarter" starter for the instance's product and creates a CRM user
	 * from the instance's contact fields. It then opens a system conversation with the starter's
	 * queue, topic and subject. If no starter exists for the product, the ObjectNotFoundException
	 * ends the method with no conversation created.
	 */
	private void createConversation(DeployedInstance inst) {
		try {
			var starter = starterDatabase.get(
					InstanceConversationStarter.class, 
					SearchField.eq("product.uuid", inst.getProduct().getUuid()), 
					SearchField.eq("resourceKey", "instanceStarter")
			);
			
			var user = userDatabase.createUser(inst.getUsername(), inst.getEmail(), inst.getName());
			
			conversationService.createConversation(
					starter,
					starter.getQueue(),
					starter.getTopic(),
					user, 
					CommentSource.SYSTEM,
					starter.getSubject()
			);
			
		} catch(ObjectNotFoundException e) {
			
		}
	}

	/**
	 * For example, a product UUID of "p1" gives the key "DEPLOYMENT-p1". registerOrGetInstance
	 * writes under this key and getCallbackCount reads from it, so both depend on this one format.
	 */
	private String generateUsageKey(ProductGroup product) {
		return String.format("DEPLOYMENT-%s", product.getUuid());
	}

	/**
	 * Only acts when the product requires an evaluation and the instance has no key yet. Any
	 * failure while generating the license is logged, and the instance is left without a key.
	 */
	private void issueEvaluation(LicensedProduct product, DeployedInstance inst, String companyName) {
		if (productService.requiresEvaluation (product.getCode()) && StringUtils.isBlank(inst.getLicenseKey())) {
			
			
			// A positive usage sum for this instance UUID blocks the evaluation; the log message
			// treats this as an instance that was seen before and then deleted.
			if(usageService.sum(inst.getUuid()) > 0) {
				log.warn("Not issuing evaluation because instance {} has been seen before but deleted", inst.getUuid());
				return;
			}
			
			try {
				
				log.info("Generate {} evaluation license for {}", product.getName(), companyName);
				var term = productService.getEvaluationTerm(product);
				String licenseKey = productService.generateDefaultEvaluation(companyName, product, term);
				inst.setLicenseKey(licenseKey);
				// A term above zero counts in months. For example, a term of 3 marks the instance
				// as an evaluation expiring three months from now. A term of 0 or less gives a
				// non-evaluation key with no expiry.
				inst.setEvaluation(term.getLicenseTerm() > 0);
				if(term.getLicenseTerm() > 0) {
					inst.setLicenseExpires(DateUtils.addMonths(Utils.now(), term.getLicenseTerm()));
				} else {
					inst.setLicenseExpires(null);
				}
			} catch (Throwable e) {
				log.error("Failed to generate default license for " + companyName, e);
			}
		}
	}
	
	/**
	 * Does nothing unless the product has a free code. The currency comes from the caller's IP
	 * country, and any failure during that lookup falls back to the default currency.
	 */
	private void issueFreeLicense(LicensedProduct product, DeployedInstance inst, String companyName, String name, String emailAddress, boolean renew) {
		if(StringUtils.isNotBlank(product.getFreeCode())) {
			Currency currency;
			try {
				var loc = ipService.resolveIPAddress(Request.getRemoteAddress());
				currency = currencyService.getCurrencyForCountry(loc.getCountry_code());
			} catch (Throwable e2) {
				Log.info("Failed to lookup IP address {}", Request.getRemoteAddress());	
				currency = currencyService.getDefaultCurrency();
			}
			
			// Renewal starts two days ahead. If today is the 10th, the threshold is the 12th: an
			// expiry on the 11th renews, but an expiry on the 20th does not. An instance with no
			// key always gets a license, whatever the renew flag says.
			var thresholdDate = DateUtils.addDays(Utils.today(), 2);
			
			if(StringUtils.isBlank(inst.getLicenseKey()) || (renew && thresholdDate.after(inst.getLicenseExpires()))) {
				log.info("Issuing {} free license for {}", product.getName(), companyName);
				
				var edition = product.getEdition(ProductUtils.getEdition(product.getFreeCode()));
				
				// The order is built at a zero amount in CHECKOUT state. It also receives the
				// value 1l, whether the instance already has a current order, and the instance's
				// present expiry date.
				var order = licenseService.generateOrder(
						product.getFreeCode(), 
						0d, 
						currency,
						OrderState.CHECKOUT,
						Objects.nonNull(inst.getCurrentOrder()),
						1l,
						inst.getLicenseExpires()
				);
				
				// The customer is found by the instance UUID, then by company name. Failing both,
				// a new customer is created that reuses the instance UUID, and an account is
				// registered for the user. The instance is saved at once so the customer link is
				// kept.
				if(Objects.isNull(inst.getCustomer())) {
					try {
						inst.setCustomer(customerService.getObjectByUUID(inst.getUuid()));
					} catch(ObjectNotFoundException e1) {
						try {
							inst.setCustomer(customerService.getCustomerByName(companyName));
						}
						catch(ObjectNotFoundException e2) {
							var customer = new Customer();
							customer.setName(companyName);
							customer.setUuid(inst.getUuid());
							customerService.saveOrUpdate(customer);
							inst.setCustomer(customer);
							accountDatabase.register(inst.getCustomer(), name, emailAddress);
						}
					}
					
					instanceDatabase.saveOrUpdate(inst);
				}
				
				// The new order lists the previous current order as superseded, chaining
				// successive free renewals together.
				if(Objects.nonNull(inst.getCurrentOrder())) {
					order.getSupercedes().add(inst.getCurrentOrder());
				}
				order.setCustomer(inst.getCustomer());
				orderService.saveOrUpdate(order);
				
				// The order is completed with the edition named by the free code. Only after that
				// does the instance point at the new order and get saved again.
				orderService.completeOrder(order, edition.getName(), Collections.emptyList(), false, false, false, false);
				inst.setCurrentOrder(new UUIDReference(order));

				instanceDatabase.saveOrUpdate(inst);
			} else {
				log.info("Will not update {} free license for {} renew={} expires={}", product.getName(), companyName, renew, Utils.formatDate(inst.getLicenseExpires()));
			}
		}
	}

	/**
	 * Applies the caller's changes to the instance, then persists it once.
	 */
	@Override
	public void updateInstance(DeployedInstance instance, DeployedInstanceServiceUpdater updater) {
		updater.update(instance);
		instanceDatabase.saveOrUpdate(instance);
	}

	/**
	 * Marks every instance referenced by the cancelled order as cancelled and saves each one.
	 */
	@Override
	public void cancelSubscription(Order order) {
		
		findInstance(order, i -> {
        	i.setCancelled(true);
        	saveOrUpdate(i);
        });
        
    }

	/**
	 * Each order reference is loaded as a DeployedInstance and handed to the callback. Any
	 * Throwable, whether from loading, the cast or the callback, is caught, and the loop moves on
	 * to the next reference.
	 */
	protected void findInstance(Order order, FindInstance f) {
		if(!order.getReferences().isEmpty()) {

        	for(var reference : order.getReferences()) {
        		try {
        			var instance = (DeployedInstance) getObjectByUUID(reference);
        			if(log.isInfoEnabled()) {
        				log.info("Found deployment reference {}", reference);
        			}
        			f.foundInstance(instance);
        			
        		} catch(Throwable e) {
        			
        		}
        	}
        }
	}

	/**
	 * Compares the product part of the purchase code with each referenced instance's product code.
	 * The first instance that matches gets the order and license key, is saved, and true is
	 * returned. The method returns false when there are no references or none match.
	 */
	@Override
	public boolean attachToInstance(License license, Order order, String purchaseCode) {

		if(log.isInfoEnabled()) {
			log.info("Looking for references to attach license to a deployment for order {}", order.getOrderReference());
		}
		var code = ProductUtils.getProduct(purchaseCode);
		if(!order.getReferences().isEmpty()) {
			
			for(var reference : order.getReferences()) {
				try {
					var instance = (DeployedInstance) getObjectByUUID(reference);
					if(log.isInfoEnabled()) {
						log.info("Found deployment reference {}", reference);
					}
					
					if(!instance.getProduct().getCode().equals(code)) {
						if(log.isInfoEnabled()) {
							log.info("Product code {} DOES NOT MATCH the deployment on the order {}", code, order.getOrderReference());
						}
						continue;
					} else if(log.isInfoEnabled()) {
						log.info("Found matching product code {}", code);
					}
					
					instance.setCurrentOrder(new UUIDReference(order));
					instance.setLicenseKey(license.getKey());
					
					saveOrUpdate(instance);
					return true;
					
				} catch(Throwable e) {
					
				}
			}
		}
		
		return false;
	}

	/**
	 * Resolves the order reference to a full Order by UUID, then delegates to the overload below.
	 */
	private void attachToInstance(License license, UUIDReference orderRef, String purchaseCode, DeployedInstance instance) {
		var order = orderService.getObjectByUUID(orderRef.getUuid());
		attachToInstance(license, order, purchaseCode, instance);
	}
	
	/**
	 * Copies the license's key, evaluation and subscription flags and renewal date onto the
	 * instance. It also sets the order's customer and name, and clears the cancelled flag. The
	 * license then gets a back-link to the instance and is saved.
	 */
	private void attachToInstance(License license, Order order, String purchaseCode, DeployedInstance instance) {
		
		instance.setCancelled(false);
		instance.setLicenseKey(license.getKey());
		instance.setEvaluation(license.getEvaluation());
		instance.setSubscription(license.getSubscription());
		instance.setLicenseExpires(license.getRenewalDate());
		instance.setCustomer(order.getCustomer());
		instance.setName(order.getCustomer().getName());
		instance.setPurchaseCode(purchaseCode);
		instance.setCurrentOrder(new UUIDReference(order));
		license.setInstance(instance);
		
		licenseDatabase.saveOrUpdate(license);
		
		// Replaces the whole reference list rather than appending to it. For example, an order
		// referencing [A] that is attached to instance B ends up referencing only [B]. A null list
		// is left as it is.
		if(Objects.nonNull(order.getReferences()) && !order.getReferences().contains(instance.getUuid())) {
			order.setReferences(Arrays.asList(instance.getUuid()));
			orderService.saveOrUpdate(order);
		}
		
		if(log.isInfoEnabled()) {
			log.info("Attached order {} to {}", order.getOrderReference(), instance.getUuid());
		}
	}

	/**
	 * Deletes every instance whose last contact is more than 30 days before today, logging one
	 * DeletedInstance unit for each. Failures do not stop the loop. They are gathered into one
	 * IOException, for example "Failed to delete 2 of 5 instances, including ...".
	 */
	@Override
	public void cleanInstances() throws IOException {
		var failed = new ArrayList<String>();
		var total = 0;
		for(var inst : instanceDatabase.list(
					DeployedInstance.class, 
					SearchField.lt("lastContact", DateUtils.addDays(Utils.today(), -30))
				)) {
			total++;
			
			try {
				instanceDatabase.delete(inst);
				usageService.log(1l, DELETED_INSTANCE, inst.getUuid());
			} catch(Throwable e) {
				log.warn("Cannot delete instance {} {}", inst.getName(), inst.getUuid(), e);
				
				failed.add(inst.getName() + " (" + inst.getUuid() + ")");
			}
		}
		if(!failed.isEmpty())
			throw new IOException(MessageFormat.format("Failed to delete {0} of {1} instances, including {2}", failed.size(), total, String.join(", ", failed)));
	}
	
	 /**
	  * Two handlers are registered. One cancels an order's instances when "order.cancelled" fires.
	  * The other, run while an instance is being updated, attaches a license whenever the
	  * instance's current order differs from the previous one.
	  */
	 @Override
	public void onApplicationStartup() {
		
		eventService.on("order.cancelled", Order.class, event -> {
			cancelSubscription(((ObjectEvent<Order>)event).getObject());
        });
		
		eventService.updating(DeployedInstance.class, event -> {
			var e = (ObjectUpdateEvent<DeployedInstance>)event;
			
			if (log.isInfoEnabled()) {
				log.info("Updating instance {}", e.getObject().getName());
			}
			
			if(Objects.nonNull(e.getObject().getCurrentOrder())) {
				if (log.isInfoEnabled()) {
					log.info("Checking for license update on order {}", e.getObject().getCurrentOrder().getName());
				}
				
				if(Objects.isNull(e.getPrevious().getCurrentOrder()) || 
						!e.getPrevious().getCurrentOrder().getUuid().equals(e.getObject().getCurrentOrder().getUuid())) {
				
					if (log.isInfoEnabled()) {
						log.info("Order {} is different from current order so looking for license to attach", e.getObject().getCurrentOrder().getName());
					}
					
					Order currentOrder = objectService.objectFromReference(e.getObject().getCurrentOrder(), Order.class);
					var licenses = licenseService.getLicensesForOrder(currentOrder);
					boolean attached = false;
					// When the order has exactly one license, it is attached without checking its
					// product code. Otherwise the first license whose product code matches the
					// instance wins. Zero licenses, or no match, leaves attached false and throws
					// IllegalStateException.
					if(licenses.size()!=1) {
					
						for(var lic : licenses) {
							var code = ProductUtils.getProduct(lic.getPurchaseCode());
							
							if(!code.equals(e.getObject().getProduct().getCode())) {
								continue;
							}
							
							if (log.isInfoEnabled()) {
								log.info("Found license on {}... attaching", e.getObject().getCurrentOrder().getName());
							}
							
							attachToInstance(lic, e.getObject().getCurrentOrder(), lic.getPurchaseCode(), e.getObject());
							attached = true;
							break;
						}
						
					} else {
						if (log.isInfoEnabled()) {
							log.info("Found one license on {}... attaching", e.getObject().getCurrentOrder().getName());
						}
						
						var lic = licenses.iterator().next();
						attachToInstance(lic, e.getObject().getCurrentOrder(), lic.getPurchaseCode(), e.getObject());
						attached = true;
					}
					
					if(!attached) {
						throw new IllegalStateException ("Order " + currentOrder.getOrderReference() + " does not contain an item with the code " + e.getObject().getProduct().getCode());
					}
						
					
				}
			}
		});
	}

	/**
	 * Returns the daily counts recorded by registerOrGetInstance for this product, starting at the
	 * given date.
	 */
	@Override
	public Long getCallbackCount(ProductGroup product, Date from) {
		return usageService.getDailyValue(generateUsageKey(product), from);
	}
	
	/**
	 * Callback used by findInstance for each instance it loads from an order's references.
	 */
	@FunctionalInterface
	interface FindInstance {
		void foundInstance(DeployedInstance instance);
	}
}
