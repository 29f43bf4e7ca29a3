/*
 * At startup it subscribes to form submission events. It issues an evaluation license when four
 * things hold: the submitted form's starter is an EvaluationConversationStarter, the current user
 * is a CRMUser, the starter's product is a LicensedProduct, and key sending is on. Before
 * ordering, it checks every user that shares the submitter's email and refuses if any of their
 * customers already holds a license with the product's evaluation code. It picks the currency from
 * the requester's IP country, falling back to the default currency, then saves and completes a
 * zero-priced order for the submitter's customer.
 */
package com.elvevik.plugins.licensing.conversations;

import com.elvevik.api.app.AutowiredExtension;
import com.elvevik.api.app.StartupAware;
import com.elvevik.api.entity.AbstractUUIDObjectServceImpl;
import com.elvevik.api.events.EventService;
import com.elvevik.api.ip.IPResolutionService;
import com.elvevik.api.json.IStackLocation;
import com.elvevik.api.servlet.Request;
import com.elvevik.plugins.conversations.starters.forms.FormEvent;
import com.elvevik.plugins.crm.accounts.CRMUser;
import com.elvevik.plugins.crm.accounts.CRMUserDatabase;
import com.elvevik.plugins.licensing.License;
import com.elvevik.plugins.licensing.LicenseService;
import com.elvevik.plugins.licensing.products.LicensedProduct;
import com.elvevik.plugins.orders.Order;
import com.elvevik.plugins.orders.OrderService;
import com.elvevik.plugins.orders.OrderState;
import com.elvevik.plugins.orders.currency.Currency;
import com.elvevik.plugins.orders.currency.CurrencyService;

import java.util.Collections;

import org.apache.commons.lang.StringUtils;
import org.jline.utils.Log;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class EvaluationServiceImpl extends AbstractUUIDObjectServceImpl<EvaluationConversationStarter> implements EvaluationService, StartupAware {

	@Autowired
	private EventService eventService;
	
	@Autowired
	private LicenseService licenseService;
	
	@Autowired
	private IPResolutionService ipService;
	
	@AutowiredExtension
	private CurrencyService currencyService;
	
	@AutowiredExtension
	private OrderService orderService;
	
	@AutowiredExtension
	private  CRMUserDatabase userDatabase;
	
	
	/**
	 * Throws IllegalStateException, naming only the email domain, when the evaluation was already
	 * used; the exception leaves the event handler uncaught here.
	 */
	private void generateEvaluation(LicensedProduct product, CRMUser user) {
		
		/* Check to see if users with this email have already had an evaluation */
		for(CRMUser u : userDatabase.usersWithEmail(user.getEmail())) {
			
			for(License lic : licenseService.getLicensesForCustomer(u.getCustomer())) {
				// Matching is on the exact evaluation purchase code, so licenses bought under
				// other codes of the same product do not block an evaluation.
				if(lic.getPurchaseCode().equals(product.getEvaluationCode())) {
					throw new IllegalStateException(String.format("User from domain %s already evaluated. Please contact support for an extended evaluation key.", 
							StringUtils.substringAfter(user.getEmail(), "@") ));
				}
			}
			
		}
		
		
		Currency currency;
		// Any failure in resolving the address or mapping its country falls back to the default
		// currency, so a lookup problem never stops the evaluation.
		try {
			IStackLocation loc = ipService.resolveIPAddress(Request.getRemoteAddress());
			 currency = currencyService.getCurrencyForCountry(loc.getCountry_code());
		}
		catch(Throwable ex) {
			Log.info("Failed to lookup IP address {}", Request.getRemoteAddress());
			currency = currencyService.getDefaultCurrency();
		}
		
		String purchaseCode = product.getEvaluationCode();
		// The order is built for the evaluation code at price 0 in CHECKOUT state.
		Order order = licenseService.generateOrder(purchaseCode, 0D, currency, OrderState.CHECKOUT, false, 1L);
		order.setCustomer(user.getCustomer());
		order.setCustomerReference("Evaluation License");
		// The order is saved with its customer and reference before completeOrder runs on it.
		orderService.saveOrUpdate(order);

		orderService.completeOrder(order, "Evaluation Download", Collections.emptyList(), false, false, false, true);

	}
	
	@Override
	protected Class<EvaluationConversationStarter> getResourceClass() {
		return EvaluationConversationStarter.class;
	}
	
	@Override
	public void onApplicationStartup() {
	
		// The handler is registered once and reads getCurrentUser() during each submission, so
		// anonymous or non-CRM submitters never receive a key.
		eventService.on("formSubmission.event", e -> {
			FormEvent evt = (FormEvent) e;
			if(evt.getStarter() instanceof EvaluationConversationStarter) {
				
				if(getCurrentUser() instanceof CRMUser) {
					CRMUser user = (CRMUser) getCurrentUser();
					EvaluationConversationStarter eval = (EvaluationConversationStarter) evt.getStarter();
					
					// Product groups that are not LicensedProduct carry no evaluation code here
					// and are skipped without error.
					if(eval.getProduct() instanceof LicensedProduct 
							&& eval.getSendEvaluationKey()) {

						LicensedProduct lp = (LicensedProduct) eval.getProduct();
						generateEvaluation(lp, user);
					
					}
				}
			}
		});
		
	}
	
}
