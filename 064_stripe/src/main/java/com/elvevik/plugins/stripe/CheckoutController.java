/*
 * Serves the Stripe checkout endpoints for each named provider. A POST creates a checkout session
 * and redirects the browser to Stripe. The webhook endpoint verifies signed events and passes them
 * to the provider. The success and cancel endpoints send the user back to the provider's
 * controlling page. Each endpoint looks up the provider from the path through CheckoutService,
 * which throws when no provider has that name. Sessions are shared by id through the
 * "stripeCheckout" cache, which checkout fills and success reads.
 */
package com.elvevik.plugins.stripe;

import com.elvevik.api.cache.CacheService;
import com.elvevik.api.permissions.AuthenticatedController;
import com.elvevik.api.ui.Feedback;
import com.elvevik.api.ui.PageCache;
import com.elvevik.api.ui.PageRedirect;
import com.stripe.exception.SignatureVerificationException;
import com.stripe.model.Event;
import com.stripe.model.checkout.Session;
import com.stripe.net.Webhook;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Map;
import java.util.Objects;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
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
	private PageCache pageCache; 
	
	@Autowired
	private CacheService cacheService; 
	
	@Autowired
	private CheckoutService checkoutService; 
	
	@RequestMapping(value={"/app/api/stripe/{provider}/checkout"}, method={RequestMethod.POST})
	public void createCheckoutSession(
			HttpServletRequest request,
			HttpServletResponse response,
			@PathVariable String provider) throws IOException {
		
		var stripeProvider = checkoutService.getProvider(provider);
		
		// The context is set before the session is created and cleared in finally, so it is
		// cleared even if creating the session, caching it or redirecting throws.
		setupUserContext(request);
		try {
			
			var session = stripeProvider.createSession();
			Map<String, Session> cache = cacheService.getCacheOrCreate("stripeCheckout", String.class, Session.class);
			// The key is Stripe's session id. checkoutSuccess looks the session up by its {id}
			// path segment, so an id that was never stored gets the invalid-session message.
			cache.put(session.getId(), session);
			response.sendRedirect(session.getUrl());
			
		} finally {
			clearUserContext();
		}
	}
	
	@RequestMapping(value={"/app/api/stripe/{provider}/webhook"}, method={RequestMethod.POST,RequestMethod.GET})
	@ResponseBody
	public String processWebhook(
			HttpServletRequest request,
			HttpServletResponse response,
			@PathVariable String provider) throws IOException {

		var stripeProvider = checkoutService.getProvider(provider);
		var sigHeader = request.getHeader("Stripe-Signature");
		var secret = stripeProvider.getSignatureSecret();
		// The body is kept as the exact UTF-8 text because constructEvent checks the signature
		// against the raw payload.
		var payload = IOUtils.toString(request.getInputStream(), "UTF-8"); 
		Event event = null;

		try {
			// This throws SignatureVerificationException when the Stripe-Signature header does not
			// match the payload under the provider's secret. The catch then logs the payload and
			// answers 500.
			event = Webhook.constructEvent(payload, sigHeader, secret);
			if (Objects.nonNull(event)) {
				if(log.isInfoEnabled()) {
					log.info("Processing stripe event {}", event.getType());
				}
			} else {
				log.error("Failed to process subscription webhook (no event object)");
				response.setStatus(500);
				return "";
			}
			
		} catch (SignatureVerificationException e) {
			log.info("{}", payload);
			log.error("Failed to parse JSON", e);
			response.sendError(500);
			return "";
		}

		try {
			// Any Throwable from the provider is logged and turned into status 500 instead of
			// propagating. A normal return gives 200, and the body is empty either way.
			stripeProvider.webhook(event);
	
			response.setStatus(200);
		} catch (Throwable e) {
			log.error("Failed to process subscription webhook", e);
			response.setStatus(500);
		}
		return "";
	}
	
	@RequestMapping(value={"/app/api/stripe/{provider}/success/{id}"}, method={RequestMethod.GET,RequestMethod.POST})
	public void checkoutSuccess(
			HttpServletRequest request,
			HttpServletResponse response,
			@PathVariable String provider,
			@PathVariable String id) throws FileNotFoundException {
		
		var stripeProvider = checkoutService.getProvider(provider);
		Map<String, Session> cache = cacheService.getCacheOrCreate("stripeCheckout", String.class, Session.class);
		var session = cache.get(id);

		if(Objects.isNull(session)) {
			Feedback.error("checkoutService", "stripe.checkout.invalidSession");
		} else {
			Feedback.success("checkoutService", "stripe.checkout.success");
		}
		// The redirect works by throwing PageRedirect, for both known and unknown sessions. Only
		// the feedback message differs.
		throw new PageRedirect(pageCache.getPage(stripeProvider.getControllingPage()));	
	}
	
	@RequestMapping(value={"/app/api/stripe/{provider}/cancel/{id}"}, method={RequestMethod.GET,RequestMethod.POST})
	public void checkoutFailure(
			HttpServletRequest request,
			HttpServletResponse response,
			@PathVariable String provider,
			@PathVariable String id) throws FileNotFoundException {
		
		var stripeProvider = checkoutService.getProvider(provider);

		throw new PageRedirect(pageCache.getPage(stripeProvider.getControllingPage()));	
	}
}
