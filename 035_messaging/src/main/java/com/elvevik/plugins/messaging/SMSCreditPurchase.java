/*
 * Registers, as a plugin extension, an HTML page served under sms-credit-purchase with an account
 * path segment.
 */
package com.elvevik.plugins.messaging;

import com.elvevik.api.ui.HtmlPage;
import com.elvevik.api.ui.RequestPage;

import org.pf4j.Extension;

@Extension
@RequestPage(path = "sms-credit-purchase/{account}")
public class SMSCreditPurchase extends HtmlPage {

	
	@Override
	public String getUri() {
		return "sms-credit-purchase";
	}

}
