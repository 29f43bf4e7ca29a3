/*
 * Login page that emails a one-time code and checks it through the shared code page flow. Before
 * rendering, it settles on one address: the one already in the HTTP session under the user's UUID,
 * else the primary, else a lone secondary. Otherwise it redirects to address entry (temporary
 * policy with a session), address selection (several secondaries), or login (none). Unknown users
 * get a generated fake address, cached per attempted username, so repeat attempts show the same
 * address. The chosen address is saved in the session, where the provider's send reads it; once a
 * code is accepted, flags left by the entry page decide whether it is added to the user or made
 * primary.
 */
package com.elvevik.plugins.authentication.email.ui;

import com.elvevik.api.auth.AuthenticationState;
import com.elvevik.api.cache.CacheService;
import com.elvevik.api.permissions.AccessDeniedException;
import com.elvevik.api.permissions.PermissionService;
import com.elvevik.api.servlet.Request;
import com.elvevik.api.session.Session;
import com.elvevik.api.tenant.TenantService;
import com.elvevik.api.ui.Feedback;
import com.elvevik.api.ui.Html;
import com.elvevik.api.ui.PageCache;
import com.elvevik.api.ui.PageDependencies;
import com.elvevik.api.ui.PageProcessors;
import com.elvevik.api.ui.PageRedirect;
import com.elvevik.api.ui.pages.auth.Login;
import com.elvevik.api.user.FakeUser;
import com.elvevik.api.user.User;
import com.elvevik.plugins.authentication.code.CodeAuthenticationProvider;
import com.elvevik.plugins.authentication.code.ui.CodeAuthenticationPage;
import com.elvevik.plugins.authentication.code.ui.CodeForm;
import com.elvevik.plugins.authentication.email.EmailAuthenticationProvider;
import com.elvevik.utils.Utils;

import java.io.FileNotFoundException;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.pf4j.Extension;
import org.springframework.beans.factory.annotation.Autowired;

@Extension
@PageDependencies(extensions = {"jquery", "bootstrap", "fontawesome", "elvevik-utils"})
@PageProcessors(extensions = { "i18n" })
public class EmailAuthenticationPage extends CodeAuthenticationPage {
	
	// Prefix only; the user's UUID is appended so selections for different users in one session
	// don't collide.
	public static final String SELECTED_EMAIL_ADDRESS = "selectedEmailAddress-";

	// Session flag set by the entry page asking that the verified address become primary.
	public static final String SET_DEFAULT_EMAIL_ADDRESS = "setDefaultEmailAddress";

	// Session flag set by the entry page asking that the verified address be added to the user.
	public static final String ADD_EMAIL_ADDRESS = "addEmailAddress";

	@Autowired
	private EmailAuthenticationProvider provider;
	
	@Autowired
	private PageCache pageCache;
	
	@Autowired
	private TenantService tenantService;
	
	@Autowired
	private CacheService cacheService;
	
	@Autowired
	private PermissionService permissionService;

	@Override
	protected void doGenerateContent(Document doc) throws FileNotFoundException {
		
		// Without a user in the authentication state there is nothing to address a code to, so the
		// user is sent back to login.
		var state = authenticationService.getCurrentState();
		
		if (Objects.isNull(state.getUser())) {
			// We don't know who to authenticate
			throw new PageRedirect(pageCache.getPage(Login.class));
		}
		
		var email = (String) Request.get().getSession().getAttribute(SELECTED_EMAIL_ADDRESS + state.getUser().getUuid());
		
		if(StringUtils.isBlank(email)) {
			// A temporary policy with a live session means the user is adding or changing an
			// address, so they enter a new one rather than reuse an existing one.
			if(state.getPolicy().isTemporary() && Session.getOr().isPresent()) {
				/**
				 * Temporary, for email change/addition/verification only.
				 */
				throw new PageRedirect(pageCache.resolvePage(EnterEmailPage.class));
			}
			
			if(state.getUser() instanceof FakeUser) {
				// Cache of fake addresses keyed by attempted username, kept for 7 days, so the
				// same unknown username keeps showing the same masked address.
				var map = cacheService.getCacheOrCreate("fakeEmails", String.class, String.class, TimeUnit.DAYS.toMillis(7));
				email = map.get(state.getAttemptedUsername());
				if(Objects.isNull(email)) {
					email = generateFakeEmailAddress(state);
					map.put(state.getAttemptedUsername(), email);
				}
			} else {
				email = state.getUser().getEmail();
			}
		} 
		
		// Still blank here means the primary address is blank or the fake generator returned an
		// empty string, so secondary addresses are tried next.
		if(StringUtils.isBlank(email)) {
			
			if(state.getUser().getOtherEmail().isEmpty()) {
				Feedback.error(EmailAuthenticationProvider.EMAIL_AUTHENTICATION, "noEmail.error");
				throw new PageRedirect(pageCache.resolvePage(Login.class));				
			}
			
			if(state.getUser().getOtherEmail().size()==1) {
				email = state.getUser().getOtherEmail().iterator().next();
			} else {
				throw new PageRedirect(pageCache.resolvePage(SelectEmailPage.class));	
			}
		}
		
		// Counts the primary (if not blank) plus secondaries; the alternative-address link is only
		// added when there is more than one to choose from.
		var emails = countEmails(state.getUser());
		if(emails > 1) {
			doc.selectFirst("#actions").appendChild(
					Html.a("/app/ui/select-email").addClass("text-decoration-none")
					.appendChild(
						new Element("sup")
						.appendChild(
							Html.i18n(EmailAuthenticationProvider.EMAIL_AUTHENTICATION, "useAlternativeEmail.text")
						)
					)
			);
		}
		
		// Stored before the base page renders, so the provider finds the recipient under this key
		// when the code is sent.
		Request.get().getSession().setAttribute(SELECTED_EMAIL_ADDRESS + state.getUser().getUuid(), email);
		// Only the masked form reaches the page, as the first argument of the #action element's
		// translated text.
		doc.selectFirst("#action").attr("jad:arg0", maskEmailAddress(email));

		super.doGenerateContent(doc);
	}
	
	// Same arithmetic as the interface's default count: secondaries plus one for a non-blank
	// primary.
	private int countEmails(User user) {
		var count = user.getOtherEmail().size();
		if(StringUtils.isNotBlank(user.getEmail())) {
			count++;
		}
		return count;
	}
	
	@Override
	protected boolean doForm(Document document, AuthenticationState state, CodeForm form)
			throws AccessDeniedException, FileNotFoundException {
		// Address changes run only after the base class accepts the submitted code, so an address
		// is stored only once a code sent to it has been entered.
		if (super.doForm(document, state, form)) {

			var email = (String) Request.get().getSession().getAttribute(SELECTED_EMAIL_ADDRESS + state.getUser().getUuid());
			var add = (Boolean) Request.get().getSession().getAttribute(ADD_EMAIL_ADDRESS);
			var setDefault = (Boolean) Request.get().getSession().getAttribute(SET_DEFAULT_EMAIL_ADDRESS);
			
			// Add takes priority; it passes the set-default flag along, and set-default alone
			// makes the verified address primary. Both run with system permissions.
			if(Boolean.TRUE.equals(add)) {
				permissionService.asSystem(() -> {
					userService.configureEmailAddress(state.getUser(), email, Boolean.TRUE.equals(setDefault)); // TODO add without trigger?
					return null;
				});
			} else if(Boolean.TRUE.equals(setDefault)) {
				permissionService.asSystem(() -> {
					userService.configureEmailAddress(state.getUser(), email, true);
					return null;
				});
			}
			
			return true;
		}

		return false;
	}

	@Override
	public String getUri() {
		return "email-authentication";
	}

	@Override
	public String getIcon() {
		return "fa-envelope-open-text";
	}

	@Override
	protected CodeAuthenticationProvider getProvider() {
		return provider;
	}
	
	@Override
	public String getBundle() {
		return EmailAuthenticationProvider.EMAIL_AUTHENTICATION;
	}
	
	// Keeps the first and last character of the name part and of the domain part before the last
	// dot, with one '*' for each character between; e.g. a name part "alice" becomes "a***e" (5 −
	// 2 = 3 stars). The top-level part is kept unmasked.
	public static final String maskEmailAddress(String email) {
		String name = Utils.before(email, "@");
		String domain = Utils.after(email, "@");
		String topLevel = Utils.afterLast(domain, ".");
		domain = Utils.beforeLast(domain, ".");
		
		var masked = name.substring(0, 1);
		masked += StringUtils.repeat('*', name.length() - 2);
		masked += name.substring(name.length()-1, name.length());
		masked += "@";
		masked += domain.substring(0, 1);
		masked += StringUtils.repeat('*', domain.length() - 2);
		masked += domain.substring(domain.length()-1, domain.length());
		masked += ".";
		masked += topLevel;
		
		return masked;
	}
	
	String[] FAKE_TLDS = new String[] { "com", "org", "net" }; 
	
	String[] FAKE_DOMAINS = new String[] { "gmail.com", "yahoo.com", "hotmail.com", "aol.com", "live.com" }; 
	
	// Builds a plausible address for an unknown user from the username and tenant name. Apart from
	// the random one-in-ten empty result, every choice depends on hashes of the name and tenant,
	// so the same username and tenant give the same address.
	private String generateFakeEmailAddress(AuthenticationState state) {
		
		var r = new SecureRandom();
		// nextInt(10) is 0–9, so about one call in ten returns an empty address; the caller caches
		// it, so that username keeps getting an empty address.
		if(r.nextInt(10) == 7) {
			return "";
		}
		
		var pname = state.getUser().getUsername();
		// Digits are stripped from the username; a username made only of digits is then handled
		// below.
		var name = pname.replaceAll("\\d","");
		
		if(name.length()==0) {
			var num = new BigInteger(pname);
			name = (97 + num.remainder(BigInteger.valueOf(26)).intValue()) + (97 + BigInteger.valueOf(Integer.MAX_VALUE).subtract(num).remainder(BigInteger.valueOf(26)).intValue()) + pname;
		}	
		
		// Repeats the name until it has at least 5 characters; e.g. "ab" becomes "abab", then
		// "abababab".
		while(name.length() < 5) {
			name += name;
		}
		 
		String domain = tenantService.getCurrentTenant().getName().toLowerCase();
		var key = name + "\\" + domain;
		
		// An odd hash replaces the first character with the middle one; e.g. "alice" becomes "i" +
		// "lice" = "ilice".
		if(Math.abs(key.hashCode()) % 2 == 1) {
			name = name.charAt(name.length() / 2) + name.substring(1);
		}
		
		// Names under 7 characters get a numeric suffix from their own hash, with any '0' turned
		// into '1', for about a third of keys (hash % 100 below 33).
		if(name.length() < 7 && Math.abs(key.hashCode()) % 100 < 33) {
			name = name + String.valueOf(Math.abs(name.hashCode())).replace('0', '1');
		}
		
		// A tenant name shorter than 5 characters, or "system" or "default", is replaced by one of
		// the listed common domains chosen by hash.
		if(domain.length() < 5 || domain.equals("system") || domain.equals("default")) {
			/* Classic name */
			domain = FAKE_DOMAINS[Math.abs(key.hashCode()) % FAKE_DOMAINS.length];
		} else {
			// Otherwise the tenant name is the domain, and one of the listed TLDs is appended
			// unless it already ends in one; e.g. "northwind" gets ".com", ".org" or ".net".
			String[] domainArr = domain.split("\\.");
			var tld = domainArr[domainArr.length - 1];
			if(!Arrays.asList(FAKE_TLDS).contains(tld)) {
				domain += "." + FAKE_TLDS[Math.abs(key.hashCode()) % FAKE_TLDS.length];
			}
		}

		return name  + "@" + domain;
	}

	@Override
	public boolean canAuthenticate(AuthenticationState state) {
		// Usable when the user has a non-blank primary address or at least one secondary one.
		return StringUtils.isNotBlank(state.getUser().getEmail())
				|| !state.getUser().getOtherEmail().isEmpty();
	}

	@Override
	public String getAuthenticatorUUID() {
		return EmailAuthenticationProvider.AUTHENTICATOR_UUID;
	}
	
	@Override
	protected boolean isRedirectInSession() {
		return false;
	}

}
