/*
 * Receives Stripe webhook calls for one vendor, named by the UUID in the path, and applies the
 * events to orders and subscriptions. Each request's raw body is verified against the vendor's
 * signing secret. The event is then handed to a single background thread that runs under the
 * caller's tenant, and the HTTP reply is sent without waiting for it. webhook dispatches on the
 * event type to OrderService: paid checkouts complete the order and register the buyer,
 * subscription events start or update subscriptions, and invoice events trigger payment
 * processing, failure notices, renewal orders or finalization of drafts. Every Stripe API call is
 * made with the vendor's private key, and errors during processing are only logged.
 */
package com.elvevik.plugins.orders.checkout;

import com.elvevik.api.db.TenantAwareObjectDatabase;
import com.elvevik.api.entity.ObjectNotFoundException;
import com.elvevik.api.permissions.AuthenticatedController;
import com.elvevik.api.tenant.TenantService;
import com.elvevik.plugins.crm.accounts.CRMUserDatabase;
import com.elvevik.plugins.orders.OrderService;
import com.elvevik.plugins.orders.StripeUtils;
import com.elvevik.plugins.orders.Vendor;
import com.stripe.exception.SignatureVerificationException;
import com.stripe.exception.StripeException;
import com.stripe.model.Customer;
import com.stripe.model.Event;
import com.stripe.model.EventDataObjectDeserializer;
import com.stripe.model.Invoice;
import com.stripe.model.StripeObject;
import com.stripe.model.Subscription;
import com.stripe.model.checkout.Session;
import com.stripe.net.RequestOptions;
import com.stripe.net.Webhook;
import com.stripe.param.InvoiceFinalizeInvoiceParams;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Arrays;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.pf4j.Extension;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Extension
@Controller
public class CheckoutController extends AuthenticatedController {
	
	private static Logger log = LoggerFactory.getLogger(CheckoutController.class);
	
	@Autowired
	private OrderService orderService; 
	
	@Autowired
	private TenantAwareObjectDatabase<Vendor> vendorDatabase;
	
	@Autowired
	private CRMUserDatabase userAccounts;
	
	@Autowired
	private TenantService tenantService;

	/**
	 * One worker thread is shared by all requests to this controller, so events are handled one at
	 * a time in the order they are queued.
	 */
	ExecutorService executorService = Executors.newSingleThreadExecutor();
	
	@RequestMapping(value = "/app/api/stripe/crm/webhook/{uuid}", method = {RequestMethod.POST, RequestMethod.GET })
	@ResponseBody
	public String processWebhook(HttpServletRequest request, HttpServletResponse response, @PathVariable String uuid) throws IOException {
		
		// The vendor is looked up by the UUID in the path through a tenant-aware database, which
		// is why each vendor needs its own webhook URL.
		var vendor = vendorDatabase.get(uuid, Vendor.class);
		if(log.isInfoEnabled()) {
			log.info("Processing webhook for {}", vendor.getName());
		}
		
		String sigHeader = request.getHeader("Stripe-Signature");
		String secret = vendor.getSignatureSecret();
		// The body is read as the exact raw string so that the signature, which covers the
		// unmodified payload, can be checked against it.
		String payload =  IOUtils.toString(request.getInputStream(), "UTF-8");
		final Event event;
		
        try {
        	
            // Webhook.constructEvent checks the signature header against the payload and the
            // vendor's secret and throws SignatureVerificationException when they do not match.
            event = Webhook.constructEvent(payload, sigHeader, secret);
			if (Objects.isNull(event)) {
				log.error("Failed to process subscription webhook (no event object)");
				response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
				return "";
			}
			if(log.isInfoEnabled()) {
				log.info("Processing stripe event {}", event.getType());
			}
        	
        } catch (SignatureVerificationException e) {
        	
            // Invalid signature
        	log.info("{}", payload);
            log.error("Failed to parse JSON", e);
            
            // Answer with 200 even though the event is not processed
            response.sendError(HttpServletResponse.SC_OK);
            return "";
        } 
		try {
			// The tenant is captured on the request thread because the worker thread has none; it
			// is set for the task and cleared in finally so the reused worker does not carry it
			// into the next event.
			var t = getCurrentTenant();
			executorService.execute(() -> {
				tenantService.setCurrentTenant(t);
				try {
					webhook(event, vendor);
				} finally {
					tenantService.clearCurrentTenant();
				}
			});
		} catch(Throwable e) {
			// This catch covers only handing the task to the executor; failures while processing
			// the event happen later on the worker and never reach this response.
			log.error("Failed to process subscription webhook", e);
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			return "";
		}
		
		// A 200 here means the event was queued, not that it was processed.
		response.setStatus(HttpServletResponse.SC_OK);
		return "";
	}
	
	private void webhook(Event event, Vendor vendor) {
		try {
			EventDataObjectDeserializer dataObjectDeserializer = event.getDataObjectDeserializer();
			StripeObject stripeObject = null;
			// The deserializer can come back empty, for example when the event's API version does
			// not match the library's; the exception thrown then is caught and logged at the end
			// of this method.
			if (dataObjectDeserializer.getObject().isPresent()) {
			    stripeObject = dataObjectDeserializer.getObject().get();
			} else {
				log.info("Cannot deserialize Stripe event object event={} api={}", event.getApiVersion(), "2023-10-16");
			    throw new IllegalStateException("Cannot deserialise event");
			}
			
			Subscription subscription = null;
			// The options are built once per event and reused by the Stripe retrieve calls in the
			// invoice branches.
			var options = RequestOptions.builder().setApiKey(vendor.getStripePrivateKey()).build();
			
			// Handle the event
			switch (event.getType()) {
			case "checkout.session.completed":
				var session = (Session) stripeObject;
				// Only a complete, paid session in one-time "payment" mode completes an order;
				// other sessions, such as subscription checkouts, are only logged.
				if("complete".equals(session.getStatus()) &&  "paid".equals(session.getPaymentStatus()) && "payment".equals(session.getMode())) {
					log.info("Received checkout success for order {}", session.getClientReferenceId());
					// The session's client reference id carries the order's UUID.
					var order = orderService.getObjectByUUID(session.getClientReferenceId());
					Customer c = StripeUtils.getCustomer(session.getCustomer(), vendor.getStripePrivateKey());
					// The buyer is registered under the order's charging customer only if that
					// email is not already registered, so repeated events do not create duplicate
					// accounts.
					if(!userAccounts.isRegistered(order.getChargingCustomer(), c.getEmail())) {
						userAccounts.register(order.getChargingCustomer(), c.getName(), c.getEmail());
					}
					order.setNotes("Paid by " + c.getName() + " <" + c.getEmail() + ">");
					var reference = "Paid by Credit Card";
					// The reference defaults to "Paid by Credit Card"; reseller orders that have a
					// non-blank customer reference use that reference instead.
					if(StringUtils.isNotBlank(order.getCustomerReference()) && order.isResellerOrder()) {
						reference = order.getCustomerReference();
					}
					
					// The Stripe customer's email is passed as a one-element recipient list.
					orderService.completeOrder(order, 
							reference,
							Arrays.asList(c.getEmail()), true,
							true, true, true);
					
				} else {
					log.info("Received checkout success for order {} but mode {} or payment status {} will not activate completion", session.getClientReferenceId(), session.getMode(), session.getPaymentStatus());
				}
				break;
			case "customer.subscription.created":
				subscription = (Subscription) stripeObject;
				orderService.startSubscription(subscription);
				break;
			case "customer.subscription.updated":
				subscription = (Subscription) stripeObject;
				orderService.updateSubscription(subscription);
				break;
			case "invoice.finalization_failed":
				Invoice i = (Invoice) stripeObject;
				// The subscription is fetched from Stripe by its id with the vendor's key rather
				// than read from the invoice payload.
				orderService.notifyInvoiceFailure(Subscription.retrieve(i.getSubscription(), options));
				break;

			case "invoice.payment_succeeded":
				i = (Invoice) stripeObject;
				// Invoices without a subscription, such as those from one-time payments, are
				// ignored here.
				if(StringUtils.isNotBlank(i.getSubscription())) {
					orderService.processSubscriptionPayment(Subscription.retrieve(i.getSubscription(), options));
				}
				break;
			case "invoice.upcoming":
				var invoice = (Invoice) stripeObject;
				generateSubscriptionOrder(invoice, vendor);
				break;
			case "invoice.created":
				var invoice2 = (Invoice) stripeObject;
				// Only draft invoices are finalized; any other status is left as it is.
				if(invoice2.getStatus().equals("draft")) {
					finalizeInvoice(invoice2, vendor);
				}
				break;
			default: {
				log.warn("Unhandled event type: " + event.getType());
			}
			}
		} catch(Throwable  e) {
			log.error("Webhook {} event failed", event.getId(), e);
		}
	}

	/**
	 * Finalizes a draft invoice with auto-advance on, so Stripe moves on to collecting payment by
	 * itself; Stripe errors are rethrown as IllegalStateException and logged by webhook.
	 */
	private void finalizeInvoice(Invoice invoice, Vendor vendor) {
		
		try {
			var options = RequestOptions.builder().setApiKey(vendor.getStripePrivateKey()).build();
			InvoiceFinalizeInvoiceParams params =
			  InvoiceFinalizeInvoiceParams.builder()
			    .setAutoAdvance(true)
			    .build();
			invoice.finalizeInvoice(params, options);
			
		} catch(StripeException e) {
			log.error("Failed to finalize invoice for subscription", e);
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	/**
	 * Creates at most one renewal order per subscription: if a pending order already exists for
	 * the subscription id, nothing is created; otherwise the ObjectNotFoundException path builds
	 * the renewal from the active order.
	 */
	private void generateSubscriptionOrder(Invoice invoice, Vendor vendor) {
		try {
			var options = RequestOptions.builder().setApiKey(vendor.getStripePrivateKey()).build();
			var subscritionId = invoice.getSubscription();
			// The subscription is retrieved before the pending-order check, so this Stripe call is
			// made even when an order already exists.
			var subs = Subscription.retrieve(subscritionId, options);
			
			try { 
				orderService.getPendingOrder(subscritionId);
				log.info("Found existing order for {}", subscritionId);
			} catch(ObjectNotFoundException e) {
				log.info("Creating new order for {}", subscritionId);
				
				var order = orderService.getActiveOrder(subscritionId);				
				orderService.generateSubscriptionRenewal(order, subs, subscritionId, true);
			}
			
		} catch(StripeException e) {
			log.error("Failed to create follow up order for subscription", e);
			throw new IllegalStateException(e.getMessage(), e);
		}
		
	}

}
