/*
 * Stand-in wiring, not part of the platform: points the Stripe SDK (used by 040_orders,
 * 065_subscriptions and 033_licensing) at the API base of the system property elvevik.stripe.apiBase, for the Stripe
 * stand-in (stubs.stripe.StripeStandIn); unset, the SDK keeps Stripe's own.
 */
package com.elvevik.api.app;

import com.stripe.Stripe;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

import jakarta.annotation.PostConstruct;

@Component
public class StripeApiBase {

	public static final String SETTING = "elvevik.stripe.apiBase";

	@Value("${" + SETTING + ":}")
	private String apiBase;

	@PostConstruct
	void apply() {
		if (StringUtils.isNotBlank(apiBase)) {
			Stripe.overrideApiBase(apiBase);
		}
	}
}
