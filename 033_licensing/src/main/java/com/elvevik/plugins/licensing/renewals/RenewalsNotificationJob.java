/*
 * Sends scheduled emails about upcoming renewals, expired orders and pending subscriptions.
 * execute calls the two notify methods with fixed day offsets. Each offset is added to today to
 * give a target date, and orderService returns the orders for that date. Each order is then mailed
 * with a template picked by the offset's sign and by whether it is a reseller order. Subscription
 * reminders skip orders with a blank subscription id and orders where isMonthly finds a line item
 * whose term is 1.
 */
package com.elvevik.plugins.licensing.renewals;

import com.elvevik.api.app.AutowiredExtension;
import com.elvevik.api.scheduler.ScheduledTask;
import com.elvevik.api.scheduler.ScheduledTaskConfig;
import com.elvevik.api.scheduler.TenantTaskConfig;
import com.elvevik.plugins.licensing.products.LicensedProduct;
import com.elvevik.plugins.licensing.products.ProductGroupService;
import com.elvevik.plugins.licensing.products.ProductUtils;
import com.elvevik.plugins.orders.InvoiceAttachment;
import com.elvevik.plugins.orders.Order;
import com.elvevik.plugins.orders.OrderLineItem;
import com.elvevik.plugins.orders.OrderService;
import com.elvevik.plugins.orders.currency.CurrencyService;
import com.elvevik.utils.Utils;
import com.sshtools.gardensched.ConflictResolution;
import com.sshtools.gardensched.TaskConfig;

import java.util.Collection;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.pf4j.Extension;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@Extension
@TaskConfig(bundle = "existingOrders", key = "renewalsNotificationJob", onConflict = ConflictResolution.IGNORE)
@ScheduledTaskConfig("0 0 11 * * *")
@TenantTaskConfig(logging = true)
public class RenewalsNotificationJob implements ScheduledTask {

    private static final long serialVersionUID = -3288340509276980966L;

    static Logger log = LoggerFactory.getLogger(RenewalsNotificationJob.class);

    /**
     * Template ids passed to sendOrderEmail. The renewal pair is used when the offset is positive,
     * the expired pair when it is zero or negative, and the reseller variant of each whenever
     * isResellerOrder is true.
     */
    public static final String MESSAGE_RENEWAL = "2dac3379-7c0e-49b6-a5fe-61fd1b592700";
    public static final String MESSAGE_EXPIRED = "2f969168-543f-4978-be0e-02a72ac211c8";
    public static final String MESSAGE_RESELLER_RENEWAL = "7286e31b-00fe-4ecf-a529-d53a6fa293da";
    public static final String MESSAGE_RESELLER_EXPIRED = "21ed7d09-9c5c-4381-b136-b36f194ae31c";
    
    @AutowiredExtension
    private CurrencyService currencyService;
    
    @AutowiredExtension
    private OrderService orderService;
    
    @Autowired
    private ProductGroupService productService;
    
    @Override
    public void execute() throws Exception {
      // Each call is independent and queries one date: 45 looks 45 days ahead, while -15 looks 15
      // days back. Whether an order gets several notices on successive days depends on what
      // getRenewalOrders returns for each date.
      notifyRenewals(45);  
      notifyRenewals(30);  
      notifyRenewals(15);  
      notifyRenewals(7);  
      notifyRenewals(1);  
      notifyRenewals(0);  
      notifyRenewals(-7);  
      notifyRenewals(-15);  
      // Subscription reminders only look at 30 and 7 days ahead.
      notifySubscriptions(30);
      notifySubscriptions(7);
    }

    /**
     * Worked case: with offset 1 the target date is tomorrow and each order gets a renewal notice.
     * With offset 0 or -7 the target date is today or a week ago and each order gets an expired
     * notice.
     */
    private void notifyRenewals(int daysBeforeExirpy) {
        Collection<Order> orders = orderService.getRenewalOrders(DateUtils.addDays(Utils.today(), daysBeforeExirpy));
        if(log.isInfoEnabled()) {
            log.info("Checking renewals for {} days expiry", daysBeforeExirpy);
        }
        for(Order order : orders) {
            // Strictly positive, so offset 0, the expiry day itself, counts as expired.
            if(daysBeforeExirpy > 0) {
                sendRenewalNotification(order);
            } else {
                sendExpiredNotification(order);
            }
        }
    }
    
    private void notifySubscriptions(int daysBeforeExirpy) {
        Collection<Order> orders = orderService.getPendingSubscriptions(DateUtils.addDays(Utils.today(), daysBeforeExirpy));
        if(log.isInfoEnabled()) {
            log.info("Checking subscriptions for {} days expiry", daysBeforeExirpy);
        }
        for(Order order : orders) {
            var subId = order.getSubscriptionId();
            // Orders with a null, empty or whitespace-only subscription id are skipped without a
            // log line.
            if(StringUtils.isNotBlank(subId)) {
                
                if(isMonthly(order)) {
                    log.info("Not notifying subscription {}/{} because its monthly", order.getCustomer().getName(), order.getName());
                } else {
                    log.info("Notifying subscription renewal {}/{}", order.getCustomer().getName(), order.getName());
                    // Uses one fixed template id for all subscriptions and passes the order's
                    // effective date.
                    orderService.sendSubscriptionEmail("88d78cff-089b-4002-b60f-ce5989589e75", order, order.getEffectiveDate());
                }
            }
        }
        if(log.isInfoEnabled()) {
            log.info("Done with subscriptions for {} days expiry", daysBeforeExirpy);
        }
    }

    /**
     * Returns true at the first line item whose resolved product is a LicensedProduct with a term
     * of exactly 1. Items whose product code resolves to null or to another product type are
     * ignored, so an empty item list gives false.
     */
    private boolean isMonthly(Order order) {
        for(OrderLineItem i : order.getItems()) {
            var product = productService.getProduct(ProductUtils.getProduct(i.getProductCode()));
            if(Objects.nonNull(product)) {
                if(product instanceof LicensedProduct lp) {
                    var et = lp.getTerm(ProductUtils.getTerm(i.getProductCode()));
                    if(et.getLicenseTerm() == 1) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private void sendExpiredNotification(Order order) {
        if(log.isInfoEnabled()) {
            log.info("Sending expired notification for {}", order.getOrderReference());
        }
        // Reseller orders get the reseller template and no attachment. Other orders also carry an
        // InvoiceAttachment built from the order. Recipients come from getCustomerEmails with the
        // same flags in both branches.
        if(order.isResellerOrder()) { 
            orderService.sendOrderEmail(MESSAGE_RESELLER_EXPIRED, order, orderService.getCustomerEmails(order, true, false));
        } else {
            orderService.sendOrderEmail(MESSAGE_EXPIRED, order, orderService.getCustomerEmails(order, true, false), new InvoiceAttachment(order));                
        }
    }

    private void sendRenewalNotification(Order order) {
        if(log.isInfoEnabled()) {
            log.info("Sending renewal notification for {}", order.getOrderReference());
        }
        // Same branching as sendExpiredNotification, using the renewal templates instead.
        if(order.isResellerOrder()) { 
            orderService.sendOrderEmail(MESSAGE_RESELLER_RENEWAL, order, orderService.getCustomerEmails(order, true, false));
        } else {
            orderService.sendOrderEmail(MESSAGE_RENEWAL, order, orderService.getCustomerEmails(order, true, false), new InvoiceAttachment(order));                
        }
    }
}
