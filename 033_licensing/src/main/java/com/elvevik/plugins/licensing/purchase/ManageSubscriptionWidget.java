/*
 * Renders a dashboard widget that lets a CRM user who belongs to a customer open subscription
 * management for that customer. wantsDisplay only shows the widget when the current user is a
 * CRMUser with a non-null customer. renderWidget then looks up the customer's Stripe accounts. It
 * appends either a "no subscriptions" heading or one POST form per account. The button label gets
 * the vendor name only when the customer has more than one account, so the buttons can be told
 * apart.
 */
package com.elvevik.plugins.licensing.purchase;

import com.elvevik.api.db.SearchField;
import com.elvevik.api.db.TenantAwareObjectDatabase;
import com.elvevik.api.permissions.PermissionService;
import com.elvevik.api.servlet.Request;
import com.elvevik.api.ui.Html;
import com.elvevik.plugins.crm.accounts.CRMUser;
import com.elvevik.plugins.dashboard.DashboardWidget;
import com.elvevik.plugins.orders.stripe.StripeAccount;

import java.io.IOException;
import java.util.Objects;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.pf4j.Extension;
import org.springframework.beans.factory.annotation.Autowired;

@Extension
public class ManageSubscriptionWidget implements DashboardWidget {

    @Autowired
    private TenantAwareObjectDatabase<StripeAccount> stripeAccounts;

    @Autowired
    private PermissionService permissionService;

    @Override
    public String getIcon() {
        return "fa-file-certificate";
    }

    @Override
    public String getBundle() {
        return "customer";
    }

    @Override
    public String getName() {
        return "manageSubscription";
    }

    @Override
    public void renderWidget(Document document, Element e, Element parent) throws IOException {
        // The cast and getCustomer() assume the current user passed the wantsDisplay check; for
        // any other user this line throws instead of rendering.
        var user = (CRMUser) permissionService.getCurrentUser();
        // Matches on the customer's uuid, so accts holds every Stripe account linked to this
        // user's customer, possibly from several vendors.
        var accts = stripeAccounts.searchObjects(StripeAccount.class,
                SearchField.eq("customer.uuid", user.getCustomer().getUuid()));
        if(accts.isEmpty()) {
            e.appendChild(Html.h4("customer", "noSubscriptions.text"));
        } else {
            for(var acct : accts) {
                // Each Stripe account of the customer gets its own form, which posts the
                // customer's uuid (the endpoint finds the account by it) and the current page URL
                // as returnTo.
                e.appendChild(new Element("form").addClass("buyForm mt-1")
                        .attr("method", "POST").attr("action", "/app/api/stripe/customer")
                        .appendChild(Html.input("hidden", "uuid", acct.getCustomer().getUuid()))
                        .appendChild(Html.input("hidden",  "returnTo", Request.get().getRequestURL().toString()))
                        .appendChild(Html.button("btn", "btn-lg", "btn-primary", "mt-3").attr("type", "submit")
                                .appendChild(Html.i("fa-solid", "fa-credit-card-front", "me-1"))
                                .appendChild(Html.i18n("customer", "manageSubscription.text",  accts.size() > 1 ? " " + acct.getVendor().getName(): ""))));

            }
        }
    }

    @Override
    public Integer weight() {
        // Returns a fixed weight of 0 for every user; this value is the widget's ordering key
        // among dashboard widgets.
        return 0;
    }

    @Override
    public boolean wantsDisplay() {
        // The pattern binding makes the customer check run only when the user really is a CRMUser,
        // so a plain user yields false rather than an exception.
        return permissionService.getCurrentUser() instanceof CRMUser u && Objects.nonNull(u.getCustomer());
    }
}
