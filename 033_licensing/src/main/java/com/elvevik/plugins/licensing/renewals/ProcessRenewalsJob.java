/*
 * Creates renewal orders for licenses whose renewal date falls within the next 90 days, as a daily
 * scheduled task. It runs with global scope and is wired with a license store plus license,
 * currency and order services. run() loads licenses whose renewal date is in that window and looks
 * up each license's order. The order is skipped if it is an online subscription, already
 * superseded, marked do-not-supersede, cancelled, or already superseded or pending renewal
 * according to the order service. Otherwise a renewal is created in the RENEWAL state.
 */
package com.elvevik.plugins.licensing.renewals;

import com.elvevik.api.app.AutowiredExtension;
import com.elvevik.api.db.SearchField;
import com.elvevik.api.db.TenantAwareObjectDatabase;
import com.elvevik.api.scheduler.ScheduledTask;
import com.elvevik.api.scheduler.TaskScope;
import com.elvevik.plugins.licensing.License;
import com.elvevik.plugins.licensing.LicenseService;
import com.elvevik.plugins.orders.Order;
import com.elvevik.plugins.orders.OrderService;
import com.elvevik.plugins.orders.OrderState;
import com.elvevik.plugins.orders.currency.CurrencyService;
import com.elvevik.utils.Utils;

import java.util.Collection;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.pf4j.Extension;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@Extension
public class ProcessRenewalsJob implements ScheduledTask {

	static Logger log = LoggerFactory.getLogger(ProcessRenewalsJob.class);
	
	@Autowired
	private TenantAwareObjectDatabase<License> licenseDatabase; 
	
	@Autowired
	private LicenseService licenseService; 
	
	@AutowiredExtension 
	private CurrencyService currencyService; 
	
	@AutowiredExtension 
	private OrderService orderService; 

	@Override
	public TaskScope getScope() {
		return TaskScope.GLOBAL;
	}

	@Override
	public boolean isLogging() {
		return true;
	}
	
	@Override
	public void run() {
		generateRenewals(90);
	}
	
	private void generateRenewals(int daysBeforeExirpy) {
		
		// The window is exclusive of now and inclusive of the far end: with 90 days, a license
		// renewing exactly 90 days out is picked up, while one whose renewal date has already
		// passed is not.
		Collection<License> renewing = licenseDatabase.searchObjects(License.class, SearchField.gt("renewalDate", Utils.now()), SearchField.lte("renewalDate", DateUtils.addDays(Utils.now(), daysBeforeExirpy)));
		if(log.isInfoEnabled()) {
			log.info("Checking {} licenses for renewal orders", renewing.size());
		}
		
		// Holds order UUIDs, since several licenses can point at the same order; a UUID is added
		// only after createRenewal returns, so a failed attempt lets a later license of that order
		// try again.
		Set<String> renewed = new HashSet<>();
		
		for(License r : renewing) {
			
			try {
				if(Objects.nonNull(r.getOrder())) {
					
					/**
					 * Each order is processed only once per run
					 */
					if(renewed.contains(r.getOrder().getUuid())) {
						if(log.isInfoEnabled()) {
							log.info("Not renewing {} because I've already processed it in this run", r.getOrder().getName());
						}
						continue;
					}

					Order order = (Order) orderService.getObjectByUUID(r.getOrder().getUuid());
					
					// A non-blank subscription id marks an order renewed by its online
					// subscription, so no manual renewal is made.
					if(StringUtils.isNotBlank(order.getSubscriptionId())) {
						if(log.isInfoEnabled()) {
							log.info("Not renewing {} because it is an online subscription", order.getOrderReference());
						}
						continue;
					}
					
					if(order.isSuperceeded()) {
						if(log.isInfoEnabled()) {
							log.info("Not renewing {} because it is already superceeded", order.getOrderReference());
						}
						continue;
					}
					
					if(order.getDoNotSuperceed()) {
						if(log.isInfoEnabled()) {
							log.info("Not renewing {} because it is marked as do not superceed", order.getOrderReference());
						}
						continue;
					}
					
					// Boolean.TRUE.equals treats a null cancelled flag as not cancelled.
					if(Boolean.TRUE.equals(order.isCancelled())) {
						if(log.isInfoEnabled()) {
							log.info("Not renewing {} because it is marked as cancelled", order.getOrderReference());
						}
						continue;
					}
					
					// Catches supersessions and pending renewals from earlier runs, which the
					// in-memory set cannot see.
					if(orderService.isSuperceededOrRenewalPending(order)) {
						if(log.isInfoEnabled()) {
							log.info("Order {} is already superceeded", order.getOrderReference());
						}
						continue;
					} 
					
					if(log.isInfoEnabled()) {
						log.info("Creating renewal for {}", order.getOrderReference());
					}
					
					licenseService.createRenewal(order, OrderState.RENEWAL);
					
					renewed.add(r.getOrder().getUuid());
	
				} else {
					if(log.isInfoEnabled()) {
						log.info("Encountered a license without an order {}", r.getUuid());
					}
				}
			} catch (Throwable e) {
				log.error("Failed to process renewal " + r.getOrder().getName(), e);
			}
		}
		
		if(log.isInfoEnabled()) {
			log.info("Completed processing renewals");
		}
		
	}
	
	@Override
	public String cron() {
		// Seconds-first six-field cron, firing at 02:00:00 every day.
		return "0 0 2 * * *";
	}
	
	
}
