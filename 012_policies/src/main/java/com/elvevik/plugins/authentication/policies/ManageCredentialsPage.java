/*
 * Renders the credentials page for the signed-in user. It first clears any authentication state.
 * It then fills the password section with the expiry date and a badge when a change is required or
 * near, or removes that section for users without password change support. Next it adds one entry
 * per user module whose provider supports user management, with add and manage forms that return
 * to this page. It ends with an alert that reflects how many of those methods are enrolled.
 */
package com.elvevik.plugins.authentication.policies;

import com.elvevik.api.auth.AuthenticationService;
import com.elvevik.api.ui.AuthenticatedPage;
import com.elvevik.api.ui.AuthenticationPage;
import com.elvevik.api.ui.Html;
import com.elvevik.api.ui.PageCache;
import com.elvevik.api.ui.PageDependencies;
import com.elvevik.api.ui.PageProcessors;
import com.elvevik.api.ui.menu.PageMenu;
import com.elvevik.api.user.PasswordChangeSupport;
import com.elvevik.utils.Utils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.time.Duration;
import java.util.Objects;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.pf4j.Extension;
import org.springframework.beans.factory.annotation.Autowired;

@Extension
@PageDependencies(
		extensions = {  "jquery", "bootstrap", "fontawesome", "elvevik-utils" }
)
@PageProcessors(extensions = {  "i18n" })
@PageMenu(bundle="authenticationPolicy", 
		i18n = "manageCredentials.name",
		icon="fa-mobile-retro",
		parent = "390a4865-e96a-4382-929f-ab0db0591fe7",
		path = "/app/ui/manage-credentials"
)
public class ManageCredentialsPage extends AuthenticatedPage {

	@Autowired
	private AuthenticationService authenticationService; 
	
	@Autowired
	private PageCache pageCache;
	
	// Returns the page's URI without the /app/ui prefix that appears in the menu path.
	public String getUri() {
		return "manage-credentials";
	}

	@Override
	protected void generateAuthenticatedContent(Document document)
			throws FileNotFoundException, IOException {

		super.generateAuthenticatedContent(document);

		// Authentication state is cleared each time this page is generated, before any content is
		// added.
		authenticationService.clearAuthenticationState();
		
		var currentUser = getCurrentUser();
		
		if(currentUser instanceof PasswordChangeSupport) {
			
			var pcs = (PasswordChangeSupport)currentUser;
			
			// With no expiry, the #expires text switches to the noExpire message; otherwise the
			// formatted date is supplied as its first argument.
			if(Objects.isNull(pcs.getPasswordExpiry())) {
				document.selectFirst("#expires").attr("jad:i18n", "noExpire.text");
			}
			else {
				document.selectFirst("#expires").attr("jad:arg0", Utils.formatDate(pcs.getPasswordExpiry()));
			}
			
			// A required change and an expiry already in the past both get the red
			// passwordChangeRequired badge; the timed warnings below apply only to future
			// expiries.
			if(pcs.getPasswordChangeRequired() || (Objects.nonNull(pcs.getPasswordExpiry()) && pcs.getPasswordExpiry().before(Utils.now()))) {
				
				document.selectFirst("#expires").before(
						Html.div("float-end", "badge", "bg-danger", "p-2").appendChild(Html.i("fa-solid", "fa-triangle-exclamation", "me-1"))	
							.appendChild(Html.i18n("authenticationPolicy", "passwordChangeRequired.text"))
				);
				
			} else if(Objects.nonNull(pcs.getPasswordExpiry())) {
				
				// Time left until expiry. For example, an expiry 5 days away is not under 3 days
				// but is under 10, so it gets the yellow 10-day badge; 2 days gets the red 3-day
				// badge, and 12 days gets no badge.
				var timeToExpiry = Duration.between(Utils.now().toInstant(), pcs.getPasswordExpiry().toInstant());
	
				if(timeToExpiry.compareTo(Duration.ofDays(3))<0) {
					
					document.selectFirst("#expires").before(
							Html.div("float-end", "badge", "bg-danger", "p-2").appendChild(Html.i("fa-solid", "fa-triangle-exclamation", "me-1"))	
								.appendChild(Html.i18n("authenticationPolicy", "passwordChangeRequired3.text"))
					);
					
				} else if(timeToExpiry.compareTo(Duration.ofDays(10))<0) {

					document.selectFirst("#expires").before(
							Html.div("float-end", "badge", "bg-warning", "p-2").appendChild(Html.i("fa-solid", "fa-triangle-exclamation", "me-1"))	
								.appendChild(Html.i18n("authenticationPolicy", "passwordChangeRequired10.text"))
					);
					
				}
			}
			
		} else {
			// Users without password change support get no password section at all.
			document.select(".password").remove();
		}
		
		var authenticators = document.selectFirst("#authenticators");
		
		var modules = authenticationService.resolveUserModules(getCurrentUser());
		
		// enrolledCount counts listed providers that report sufficient credentials;
		// completeProfile turns false as soon as one listed provider lacks them.
		int enrolledCount = 0;
		boolean completeProfile = true;

		for(var ref : modules) {
			
			var provider = authenticationService.getAuthenticationProviderByUUID(ref.getUuid());
			
			// Modules with no provider, or whose provider does not support user management, are
			// skipped and affect neither counter.
			if(Objects.isNull(provider) || !provider.supportsUserManagement()) {
				continue;
			}

			boolean enrolled = provider.hasSufficientCredentials(currentUser);
			
			if(!enrolled) {
				completeProfile = false;
			}
			
			var aup = authenticationService.getAuthenticationPage(provider.getAuthenticatorKey());
			// The provider's authentication page supplies the icon and the i18n bundle for the
			// entry's title and body.
			var page = (AuthenticationPage<?>) pageCache.resolvePage(aup);
			
			// Both are assigned inside the element chain below: li is the middle column that later
			// gets the configured badge, and actions is the right column that holds the forms.
			Element actions = null;
			Element li;
			
			// The check mark beside the title gets d-none, and so is hidden, when the user is not
			// enrolled.
			authenticators.appendChild(
					Html.li("list-group-item mt-3")
						.appendChild(Html.div("row")
							.appendChild(Html.div("col my-auto")
								.appendChild(Html.i(page.getIconGroup(), page.getIcon(), "fa-2x"))
							).appendChild(li = Html.div("col-8 my-auto")
									.appendChild(new Element("h5")
											.appendChild(Html.i18n(page.getBundle(), provider.getAuthenticatorKey() + ".verifyIdentity.title")
													.appendChild(Html.i("fa-solid", "fa-circle-check", "text-success", "ms-3", enrolled ? "" : "d-none"))
													)
											)
											.appendChild(Html.p(page.getBundle(), provider.getAuthenticatorKey() + ".verifyIdentity.body", new Object())
									)
							).appendChild(actions = Html.div("col my-auto")
							))
			);
			
			// The add form appears when the user has no sufficient credentials yet, or when the
			// provider accepts more than one credential; it posts the authenticator key and a
			// return to this page.
			if(provider.supportsMultipleCredentials() || !enrolled) {
				actions.appendChild(
						new Element("form").attr("action", provider.getEnrollmentUri()).attr("method", "POST").appendChild(
								Html.input("hidden", "authenticator", provider.getAuthenticatorKey())
						).appendChild(
								Html.input("hidden", "returnTo", "/app/ui/manage-credentials")
						).appendChild(
								Html.button("btn btn-sm btn-primary").attr("type", "submit").attr("value", "")
									.appendChild(Html.i18n("userInterface", "add.name"))
						)
				);
			}
			
			if(enrolled) {
				
				enrolledCount++;
				
				// The manage form is added only when the provider gives a management URI.
				if(Objects.nonNull(provider.getManagementUri())) {
					actions.appendChild(
							new Element("form").attr("action", provider.getManagementUri()).attr("method", "GET").appendChild(
									Html.input("hidden", "returnTo", "/app/ui/manage-credentials")
							).appendChild(
									Html.button("btn btn-sm btn-secondary mt-3").attr("type", "submit").attr("value", "")
										.appendChild(Html.i18n("userInterface", "manage.text"))
							)
					);
				}
				
				li.appendChild(Html.div("float-start").appendChild(Html.i18n("authenticationPolicy", "configured.text").addClass("badge bg-success")));
			}
		}
		
		// Zero enrolled gives the red alert, even when no module was listed at all; some enrolled
		// but any missing gives the yellow one; otherwise the alert is green.
		if(enrolledCount == 0) {
			document.selectFirst("#authenticatorsState").appendChild(Html.div("alert alert-danger m-0 rounded-0").appendChild(Html.i("fa-solid", "fa-triangle-exclamation")).appendChild(Html.i18n("authenticationPolicy", "methods.noEnough.text")));
		}
		else if(!completeProfile) {
			document.selectFirst("#authenticatorsState").appendChild(Html.div("alert alert-warning m-0 rounded-0").appendChild(Html.i("fa-solid", "fa-triangle-exclamation")).appendChild(Html.i18n("authenticationPolicy", "methods.addMore.text")));
		} 
		else {
			document.selectFirst("#authenticatorsState").appendChild(Html.div("alert alert-success m-0 rounded-0").appendChild(Html.i("fa-solid", "fa-check")).appendChild(Html.i18n("authenticationPolicy", "methods.success.text")));
		}
		
	
	}
	
	
}
