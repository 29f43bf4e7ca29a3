/*
 * Fills in the subscription page's quantity fields for the SSH team cloud product from the active
 * subscription and the current user count. When more users exist than are subscribed, it also adds
 * a danger alert.
 */
package com.elvevik.plugins.sshteam.cloud;

import com.elvevik.api.ui.Html;
import com.elvevik.api.ui.HtmlPageExtender;
import com.elvevik.api.ui.Page;
import com.elvevik.api.user.UserService;
import com.elvevik.plugins.subscriptions.ActiveSubscription;
import com.elvevik.plugins.subscriptions.ActiveSubscriptionService;
import com.elvevik.plugins.subscriptions.ui.MySubscription;

import java.io.IOException;
import java.util.Objects;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.pf4j.Extension;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;

@Extension
@ConditionalOnProperty(name = "elvevik.product", havingValue = "SSH_TEAM_CLOUD")
public class MySubscriptionPageExtender implements HtmlPageExtender {
	
	@Autowired
	private ActiveSubscriptionService subscriptionService; 

	@Autowired
	private UserService userService; 

	@Override
	public boolean isExtending(Page page) {
	
		return page instanceof MySubscription;
	}
	
	@Override
	public void generateContent(Document doc, Page page) throws IOException {
		// Runs the interface's default generation before this method changes any page fields.
		HtmlPageExtender.super.generateContent(doc, page);
		
		ActiveSubscription subs = subscriptionService.getActiveSubscription();
		long minUsers = userService.countUsers();
		// A quantity of zero or less falls back to the user count. For example, quantity 0 with 7
		// users shows 7, while quantity 5 with 7 users keeps 5.
		long currentUsers = subs.getQuantity().longValue() > 0L ? subs.getQuantity().longValue() : minUsers;
		
		Element e = doc.selectFirst("#quantityHolder");
		if(Objects.nonNull(e)) {
			// The user count becomes the input's minimum, so the quantity cannot be set below the
			// number of existing users.
			e.attr("min", String.valueOf(minUsers));
			e.val(String.valueOf(currentUsers));
			e = doc.selectFirst("#quantityDisplay");
			if(Objects.nonNull(e)) {
				e.text(String.valueOf(currentUsers));
			}
		}
		// This is true only when a positive quantity is below the user count, because otherwise
		// currentUsers equals minUsers. With 5 subscribed and 7 users, the message receives 7, 5
		// and 2.
		if(minUsers > currentUsers) {
			e = doc.selectFirst("#quantityHolder");
			e.prependChild(
					Html.div("alert alert-danger").
						appendChild(
						   Html.i("fa-solid", "fa-exclamation-square")
						).
						appendChild(
								Html.i18n("vendor", "unlicensedUsers.text", minUsers, currentUsers, minUsers - currentUsers)
						)
					)
			;
		}
	}
}
