/*
 * Runs at 02:00 daily and performs three sweeps over orders in a fixed order. First it creates
 * renewal orders for licenses renewing soon, then it deletes stale checkout orders, then it
 * cancels orders still in RENEWAL state well past their effective date. Each sweep queries by a
 * date cutoff taken from today or now and handles items one at a time. Failures are caught per
 * item, so one bad order or license does not stop the rest. Renewals go through Stripe for online
 * subscriptions and through LicenseService otherwise.
 */
package com.elvevik.plugins.licensing.renewals;

import com.elvevik.api.app.AutowiredExtension;
import com.elvevik.api.db.SearchField;
import com.elvevik.api.db.TenantAwareObjectDatabase;
import com.elvevik.api.scheduler.ScheduledTask;
import com.elvevik.api.scheduler.ScheduledTaskConfig;
import com.elvevik.api.scheduler.TenantTaskConfig;
import com.elvevik.plugins.licensing.License;
import com.elvevik.plugins.licensing.LicenseService;
import com.elvevik.plugins.licensing.products.ProductGroup;
import com.elvevik.plugins.licensing.products.ProductGroupService;
import com.elvevik.plugins.licensing.products.ProductUtils;
import com.elvevik.plugins.orders.OrderService;
import com.elvevik.plugins.orders.OrderState;
import com.elvevik.plugins.orders.currency.CurrencyService;
import com.elvevik.utils.Utils;
import com.sshtools.gardensched.ConflictResolution;
import com.sshtools.gardensched.TaskConfig;
import com.stripe.model.Subscription;
import com.stripe.net.RequestOptions;

import java.util.HashSet;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.pf4j.Extension;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@Extension
@TaskConfig(
	key = "processAutomaticOrderChangesJob", 
	bundle = "existingOrders", 
	onConflict = ConflictResolution.IGNORE
)
@ScheduledTaskConfig("0 0 2 * * *")
@TenantTaskConfig(logging = true)
public class ProcessAutomaticOrderChangesJob implements ScheduledTask {

	private static final long serialVersionUID = -3184259100317308694L;

	static Logger log = LoggerFactory.getLogger(ProcessAutomaticOrderChangesJob.class);
	
	@Autowired
	private TenantAwareObjectDatabase<License> licenseDatabase;
	
	@Autowired
	private LicenseService licenseService;
	
	@AutowiredExtension
	private CurrencyService currencyService;
	
	@AutowiredExtension
	private OrderService orderService;
		
	@Autowired
	private ProductGroupService productService;
	
	@Override
	public void execute() throws Exception {
		
		// Generate renewal orders for licenses whose renewal date falls within the next 90 days
		generateRenewals(90);
		
		// Remove CHECKOUT orders not modified in the last 30 days
		clearCheckoutQuotes(30);
		
		// Cancel orders still in RENEWAL state 60 days after their effective date
		cancelExpiredRenewals(60);
		
	}

	private void clearCheckoutQuotes(int afterDays) {
		// The cutoff is today minus afterDays and the comparison is inclusive, so with afterDays
		// 30 an order last modified exactly 30 days ago is deleted too.
		var checkouts = orderService.getOrders(
				SearchField.lte("lastModified", DateUtils.addDays(Utils.today(), -afterDays)),
				SearchField.eq("state", OrderState.CHECKOUT.name())
		);
		
		if(log.isInfoEnabled()) {
			log.info("Removing {} checkout orders", checkouts.size());
		}
		
		// Each delete has its own try, so a failing order is logged and the loop moves on.
		for(var order : checkouts) {
			try {
				orderService.deleteObject(order);
			} catch (Exception e) {
				log.error("Cannot delete old checkout order {}", order.getName(), e);
			}
		}
	}

	private void cancelExpiredRenewals(int afterDays) {
		
		// Same inclusive cutoff as clearCheckoutQuotes but on effectiveDate: with afterDays 60, a
		// RENEWAL order effective 60 or more days before today is cancelled.
		var renewals = orderService.getOrders(
				SearchField.lte("effectiveDate", DateUtils.addDays(Utils.today(), -afterDays)),
				SearchField.eq("state", OrderState.RENEWAL.name())
		);
		
		if(log.isInfoEnabled()) {
			log.info("Cancellng {} expired renewals", renewals.size());
		}
		
		for(var order : renewals) {
			try {
				orderService.cancelOrder(order, true);
			} catch (Exception e) {
				log.error("Cannot delete old checkout order {}", order.getName(), e);
			}
		}
	}

	private void generateRenewals(int daysBeforeExirpy) {
		if(log.isInfoEnabled()) {
			log.info("Checking licenses for renewal orders");
		}
		
		var total = new AtomicInteger();
		// Holds the order UUIDs renewed in this run. Several licenses can point at the same order,
		// and this set stops a second renewal of it. Only the LicenseService path adds to it, so
		// it also supplies the renewed count in the final log.
		var renewed = new HashSet<String>();
		
		// The window excludes now and includes now plus the given days, so licenses whose renewal
		// date has already passed are not picked up.
		licenseDatabase.list(License.class, 
				SearchField.gt("renewalDate", Utils.now()),
				SearchField.lte("renewalDate", DateUtils.addDays(Utils.now(), daysBeforeExirpy))
		).forEach(renew -> {
			
			// Counts every listed license, including those skipped below, to give the total figure
			// in the final log.
			total.addAndGet(1);
			
			try {
	
				if(Objects.nonNull(renew.getOrder())) {
	
					if(renewed.contains(renew.getOrder().getUuid())) {
						if(log.isInfoEnabled()) {
							log.info("Not renewing {} because I've already processed it in this run", renew.getOrder().getName());
						}
						// Returning from the lambda skips to the next license.
						return;
					}
					
					var order = orderService.getObjectByUUID(renew.getOrder().getUuid());
					if(order.isSuperceeded()) {
						if(log.isInfoEnabled()) {
							log.info("Not renewing {} because it is already superceeded", order.getOrderReference());
						}
						return;
					}
					if(order.getDoNotSuperceed()) {
						if(log.isInfoEnabled()) {
							log.info("Not renewing {} because it is marked as do not superceed", order.getOrderReference());
						}
						return;
					}
					if(Boolean.TRUE.equals(order.isCancelled()) ) {
						if(log.isInfoEnabled()) {
							log.info("Not renewing {} because it is marked as cancelled", order.getOrderReference());
						}
						return;
					}
	
					
					ProductGroup product;
					// When the license carries no product, the product group is resolved from the
					// license's purchase code.
					if(Objects.isNull(renew.getProduct())) {
						product = productService.getProduct(ProductUtils.getProduct(renew.getPurchaseCode()));
					} else {
						product = renew.getProduct();
					}
					if(product.getRenewableProduct()) {
						// Skips orders that are already superseded or have a renewal pending.
						if(orderService.isSuperceededOrRenewalPending(order)) {
							if(log.isInfoEnabled()) {
								log.info("Order {} is already superceeded", order.getOrderReference());
							}
						} else {
							// Zero-cost orders are not renewed.
							if(order.getTotal()>0) {
								// An order with a subscription ID is renewed through its Stripe
								// subscription, fetched with the vendor's Stripe private key,
								// rather than through LicenseService.
								if(StringUtils.isNotBlank(order.getSubscriptionId())) {
									if(log.isInfoEnabled()) {
										log.info("Creating pending order for {} because it is an online subscription", order.getOrderReference());
									}
									RequestOptions options = RequestOptions.builder().setApiKey(order.getVendor().getStripePrivateKey()).build();
									orderService.generateSubscriptionRenewal(order, Subscription.retrieve(order.getSubscriptionId(), options), order.getSubscriptionId(), false);
								} else {
									if(log.isInfoEnabled()) {
										log.info("Creating renewal for {}/{}", order.getCustomer().getName(), order.getOrderReference());
									}
									licenseService.createRenewal(order, OrderState.RENEWAL);
									renewed.add(renew.getOrder().getUuid());
								}
							} else {
								if(log.isInfoEnabled()) {
									log.info("Order {} is zero cost and will not be renewed", order.getName());
								}
							}
						}
					} else {
						log.info("Product {} is not a renewalble product", product.getName());
					}
					
				} else {
					if(log.isInfoEnabled()) {
						log.info("Encountered a license without an order {}", renew.getUuid());
					}
				}
			} catch(Throwable e) {
				// A failure for one license is logged and forEach continues with the next.
				log.error("Failed to process renewal " + renew.getOrder().getName(), e);
			}
		});
		
		if(log.isInfoEnabled()) {
			log.info("Completed processing renewals, {} of {} processed", renewed.size(), total.get());
		}
	}
	

}
