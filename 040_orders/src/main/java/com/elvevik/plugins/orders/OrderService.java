/*
 * Declares the order operations that the plugin exposes on top of generic UUID object storage,
 * ownership and dynamic column support. These cover totalling, editing, completing, cancelling,
 * accepting and renewing orders, handling Stripe subscription events, sending order emails and PDF
 * invoices, and producing revenue and customer statistics.
 */
package com.elvevik.plugins.orders;

import com.elvevik.api.db.SearchField;
import com.elvevik.api.entity.AbstractUUIDObjectService;
import com.elvevik.api.permissions.OwnershipService;
import com.elvevik.api.template.DynamicColumnService;
import com.elvevik.plugins.crm.Customer;
import com.elvevik.plugins.email.EmailAttachment;
import com.elvevik.plugins.email.RecipientHolder;
import com.elvevik.utils.ITokenResolver;
import com.stripe.exception.StripeException;
import com.stripe.model.Subscription;

import java.nio.file.Path;
import java.util.Collection;
import java.util.Date;
import java.util.List;

public interface OrderService extends AbstractUUIDObjectService<Order>, OwnershipService, DynamicColumnService {
	
	/**
	 * Returns nothing, so an implementation has to write the computed totals back onto the given
	 * order.
	 */
	public void calculateTotals(Order order);

	/**
	 * The start, update and payment methods declare StripeException; the two notify methods do
	 * not, so they cannot pass checked Stripe failures to callers.
	 */
	public void startSubscription(Subscription subscription) throws StripeException;
	public void updateSubscription(Subscription subscription) throws StripeException;
	public void notifyInvoiceFailure(Subscription subscription);
	public void notifyPaymentRequired(Subscription subscription);
	void sendOrderEmail(String emailTemplate, Order order, Collection<RecipientHolder> recipients, EmailAttachment... attachements);
	Path generatePDFInvoice(Order order);
	Order generateRenewal(Order order, Date start, boolean setAutoRenewal, OrderState orderState);
	
	ITokenResolver generateData(Order order);
	
	void cancelOrder(Order order, boolean notify);
	boolean isComplete(Order order);
	/**
	 * This overload takes an invoice reference plus flags for installers, invoice inclusion, email
	 * and renewal. The later overload takes payment flags and explicit recipient lists.
	 */
	void completeOrder(Order order, String invoiceReference, Collection<String> scripts, boolean installers, boolean includeInvoice, boolean sendEmail, boolean allowRenewal);
	boolean checkComplete(Order order);
	void completeOrder(Order order, String invoiceNumber, boolean paid, boolean credit, boolean saved, boolean noenrol,
			Collection<String> scripts, Collection<RecipientHolder> carbons, Collection<RecipientHolder> recipients);
	
	boolean isSuperceededOrRenewalPending(Order order);
	Collection<Order> getOrders(SearchField... searchField);
	/**
	 * Selects by date; getRenewalOrders(Customer) selects by customer instead.
	 */
	Collection<Order> getRenewalOrders(Date date);
	
	void addToOrder(Order order, String productCode, String productName, String description, long quantity, Double price, boolean subScription, Integer intervalMonths);
	Double getActualRevenue(Date d1, Date d2, Vendor vendor);
	void acceptOrder(Order order);
	List<RecipientHolder> getCustomerEmails(Order order, boolean accounts, boolean orderContact);
	Order getActiveOrder(String givenName);
	/**
	 * Unlike the four-argument generateRenewal, this one takes an already built new order instead
	 * of a start date and a state.
	 */
	Order generateRenewal(Order originalOrder, Order newOrder);
	boolean isAccepted(Order order);
	Order mergeOrders(Order... orders);
	
	void processSubscriptionPayment(Subscription subscription) throws StripeException;
	Order getPendingOrder(String guid);
	void generateSubscriptionRenewal(Order order, Subscription subscription, String billingReason, boolean invoice);
	void sendSubscriptionEmail(String template, Order order, Date payDate);
	Collection<Order> getPendingSubscriptions(Date now);
	
	Collection<Order> getRenewalOrders(Customer c);
	Collection<Order> getResellerOrders(Customer c);
	
	long countDistinctCustomersPreviousCalendarYear();
	long countDistinctCustomersLast12Months();
	double averageRevenuePerCustomerPreviousCalendarYear();
	double averageRevenuePerCustomerLast12Months();
}
