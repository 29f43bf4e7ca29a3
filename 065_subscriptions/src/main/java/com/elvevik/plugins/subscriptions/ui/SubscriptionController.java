/*
 * Handles the manage-subscription form posted from the subscription page. It creates a Stripe
 * billing portal session for the tenant's customer and redirects the browser to it. The user
 * context is set at the start and cleared in finally on every path. Any failure, including a
 * missing Stripe id, ends in a redirect.
 */
package com.elvevik.plugins.subscriptions.ui;

import com.elvevik.api.db.SystemSingletonObjectDatabase;
import com.elvevik.api.permissions.AuthenticatedController;
import com.elvevik.api.ui.ErrorPage;
import com.elvevik.api.ui.Feedback;
import com.elvevik.api.ui.PageCache;
import com.elvevik.api.ui.PageRedirect;
import com.elvevik.plugins.subscriptions.ActiveSubscription;
import com.elvevik.plugins.subscriptions.ActiveSubscriptionService;
import com.elvevik.plugins.subscriptions.StripeConfiguration;
import com.elvevik.utils.Utils;
import com.stripe.Stripe;
import com.stripe.model.billingportal.Session;
import com.stripe.param.billingportal.SessionCreateParams;

import java.io.FileNotFoundException;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.pf4j.Extension;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

@Extension
@Controller
public class SubscriptionController extends AuthenticatedController {

	@Autowired
	private PageCache pageCache; 
	
	@Autowired
	private ActiveSubscriptionService subscriptionService; 
	
	@Autowired
	private SystemSingletonObjectDatabase<StripeConfiguration> stripeConfig;
	
	@RequestMapping(value = "/app/api/stripe/subscriptions/manage", method = RequestMethod.POST)
	public void manageSubscription(HttpServletRequest request, HttpServletResponse response, @RequestParam String productSubscription) throws FileNotFoundException {

		setupUserContext(request);
		try {
			ActiveSubscription subs = subscriptionService.getActiveSubscription();
			
			// A subscription with no Stripe id cannot be managed in the portal, so feedback is
			// queued and the user is sent back. Being inside the try, this redirect is also caught
			// by the catch below.
			if(StringUtils.isBlank(subs.getStripeId())) {
				Feedback.error("stripeConfiguration", "stripe.checkout.noSubscription");
				throw new PageRedirect(pageCache.resolvePage(MySubscription.class));
			}
			
			// Stripe.apiKey is a static, library-wide setting. It is refreshed from the stored
			// configuration on every request before the API call.
			Stripe.apiKey = stripeConfig.getObject(StripeConfiguration.class).getPrivateKey();
			
			// The portal sends the user back to /app/ui/subscribe on the host this request arrived
			// on.
			SessionCreateParams params =
		      new SessionCreateParams.Builder()
		        .setReturnUrl(Utils.getBaseURL(request.getRequestURL().toString()) + "/app/ui/subscribe")
		        .setCustomer(subs.getCustomerId())
		        .build();
		    
		    Session portalSession = Session.create(params);
		    
			response.sendRedirect(portalSession.getUrl());
		
		} catch(Throwable t) {
			// Every throwable from the try is wrapped in an ErrorPage that points back to the
			// subscription page.
			throw new PageRedirect(new ErrorPage(t, pageCache.resolvePage(MySubscription.class)));
		} finally {
			clearUserContext();
		}
	}
	
}
