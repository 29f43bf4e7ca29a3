/*
 * Processes a submitted order completion form. It loads the order and optionally updates the
 * customer's invoice emails and the effective date. It registers customer and reseller users who
 * are not yet in the accounts database, then hands all completion options to
 * `OrderService.completeOrder`. Every path ends by throwing a `UriRedirect`. On success the
 * redirect goes to the session's `checkoutReturnTo` or to the order search. Any other failure
 * records an error and returns to the completion page for the same order.
 */
package com.elvevik.plugins.orders;

import com.elvevik.api.entity.FormHandler;
import com.elvevik.api.repository.UUIDEntity;
import com.elvevik.api.servlet.Request;
import com.elvevik.api.ui.Feedback;
import com.elvevik.api.ui.Redirect;
import com.elvevik.api.ui.UriRedirect;
import com.elvevik.plugins.crm.CustomerService;
import com.elvevik.plugins.crm.accounts.CRMUser;
import com.elvevik.plugins.crm.accounts.CRMUserDatabase;
import com.elvevik.plugins.email.RecipientHolder;
import com.elvevik.utils.ObjectUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.pf4j.Extension;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@Extension
public class OrderCompleteFormHandler implements FormHandler {

	static Logger log = LoggerFactory.getLogger(OrderCompleteFormHandler.class);
	
	@Autowired
	private OrderService orderService;
	
	@Autowired
	private CustomerService customerService; 
	
	@Autowired
	private CRMUserDatabase userDatabase;
	
	@Override
	public String getResourceKey() {
		return Order.RESOURCE_KEY;
	}

	@Override
	public <T extends UUIDEntity> String saveObject(T object) {
		
		if(log.isInfoEnabled()) {
			log.info("Processing complete order form");
		}
		
		// Cast before the try block so that the catch block can still use `form` to build its
		// redirect.
		OrderCompletionForm form = ObjectUtils.assertObject(object, OrderCompletionForm.class);
		
		try {

			if(log.isInfoEnabled()) {
				log.info("Completing order {}", form.getOrderUUID());
			}
			
			Order order = orderService.getObjectByUUID(form.getOrderUUID());
			
			// Save the email address on the customer
			if(!form.getInvoiceEmailAddresses().isEmpty()) {
				// Saved through `CustomerService` before the order is completed.
				order.getCustomer().setInvoiceEmails(form.getInvoiceEmailAddresses());
				customerService.saveOrUpdate(order.getCustomer());
			}
			
			if(Objects.nonNull(form.getEffectiveDate())) {
				order.setEffectiveDate(form.getEffectiveDate());
			}
			
			/**
			 * If the user is present, check they exist in the accounts database and create
			 * a new user if necessary
			 */
			if(!StringUtils.isAnyBlank(form.getUserEmail(), form.getUserName())) {
				
				// Runs only when both email and name are non-blank. The search is scoped to the
				// order's customer.
				Collection<CRMUser> existingUsers = userDatabase.searchUsers(form.getUserEmail().trim(), order.getCustomer());
				
				// If the user does not exist, add them
				if(existingUsers.isEmpty()) {
					userDatabase.register(order.getCustomer(), form.getUserName(), form.getUserEmail());
				}
				
			}
			
			/**
			 * If the reseller user is present, check they exist in the accounts database and create
			 * a new user if necessary
			 */
			if(order.isResellerOrder() && !StringUtils.isAnyBlank(form.getResellerUser(), form.getResellerEmail())) {
				
				// Applies only to reseller orders, and the search is scoped to the reseller rather
				// than the customer.
				Collection<CRMUser> existingUsers = userDatabase.searchUsers(form.getResellerEmail().trim(), order.getReseller());
				
				// If the user does not exist, add them
				if(existingUsers.isEmpty()) {
					userDatabase.register(order.getReseller(), form.getResellerUser(), form.getResellerEmail());
				}
			}
			
			// Only ever sets the flag to true. An unchecked form leaves any existing value on the
			// order unchanged.
			if(form.getDoNotSuperceed()) {
				order.setDoNotSuperceed(true);
			}
			
			// The additional order and invoice addresses pass through `convertRecipients`, which
			// drops blank entries.
			orderService.completeOrder(order, form.getCustomerReference(), form.isInvoiced(), form.isPaid(), form.isSendInvoice(), form.isSendEmails(), form.getInvoiceEmailAddresses(), convertRecipients(form.getAdditionalOrderEmails()), convertRecipients(form.getAdditionalInvoiceEmails()));
				
			Feedback.success(Order.RESOURCE_KEY, "orderCompleted.text", order.getOrderReference());
			
			String returnTo = (String) Request.get().getSession().getAttribute("checkoutReturnTo");
			if(StringUtils.isBlank(returnTo)) {
				// Success is signalled by throwing a redirect, not by returning a value.
				throw new UriRedirect("/app/ui/search/" + Order.RESOURCE_KEY);	
			} else {
				throw new UriRedirect(returnTo);
			}
		} catch(Redirect e) {
			// Rethrown so that the catch-all below does not turn a successful redirect into an
			// error.
			throw e;
		} catch(Throwable e) {
			Feedback.error(e.getMessage());
			throw new UriRedirect("/app/ui/complete-order/" + form.getOrderUUID());
		}
	}

	private Collection<RecipientHolder> convertRecipients(Collection<String> additionalOrderEmails, String... otherAdditional) {
		// Skips blank strings in both inputs. For example, one address plus one empty string
		// yields a single `RecipientHolder`.
		ArrayList<RecipientHolder> list = new ArrayList<>();
		
		for(String email : additionalOrderEmails) {
			if(StringUtils.isNotBlank(email)) {
				list.add(new RecipientHolder(email));
			}
		}
		
		for(String email : otherAdditional) {
			if(StringUtils.isNotBlank(email)) {
				list.add(new RecipientHolder(email));
			}
		}
		
		return list;
	}

}
