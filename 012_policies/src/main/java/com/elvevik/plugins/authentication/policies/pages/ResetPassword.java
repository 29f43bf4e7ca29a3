/*
 * Shows and processes a modal password reset form that runs as a post-authentication step under
 * the passwordResetPolicy policy. When the page renders, it redirects to login unless the current
 * state uses that policy and both required and optional authentication are complete. On submit, it
 * validates both fields, then sets the new password under system context. It then publishes a
 * PasswordResetEvent carrying the password part hashes from before and after the change, and
 * counts the reset in the usage statistics. Success redirects to ResetComplete; any error
 * publishes a failure event, shows the error message and returns false.
 */
package com.elvevik.plugins.authentication.policies.pages;

import com.elvevik.api.auth.AuthenticationPolicy;
import com.elvevik.api.auth.AuthenticationService;
import com.elvevik.api.auth.AuthenticationState;
import com.elvevik.api.auth.PostAuthenticatorPage;
import com.elvevik.api.events.EventService;
import com.elvevik.api.permissions.FeatureGroup;
import com.elvevik.api.permissions.LicensedFeature;
import com.elvevik.api.permissions.PermissionService;
import com.elvevik.api.servlet.Request;
import com.elvevik.api.stats.UsageService;
import com.elvevik.api.tenant.FeatureEnablementService;
import com.elvevik.api.tenant.TenantService;
import com.elvevik.api.ui.AuthenticationPage;
import com.elvevik.api.ui.Feedback;
import com.elvevik.api.ui.ModalPage;
import com.elvevik.api.ui.PageCache;
import com.elvevik.api.ui.PageDependencies;
import com.elvevik.api.ui.PageProcessors;
import com.elvevik.api.ui.PageRedirect;
import com.elvevik.api.ui.pages.auth.Login;
import com.elvevik.api.user.PasswordEnabledUser;
import com.elvevik.api.user.User;
import com.elvevik.api.user.UserService;
import com.elvevik.plugins.authentication.policies.events.PasswordResetEvent;

import java.io.FileNotFoundException;

import org.apache.commons.lang.StringUtils;
import org.jsoup.nodes.Document;
import org.pf4j.Extension;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@Extension
@PageDependencies(
        extensions = { "jquery", "bootstrap", "fontawesome", "elvevik-utils" }
)
@PageProcessors(
        extensions = "i18n"
)
@ModalPage
@LicensedFeature(
		group = FeatureGroup.FREE,
		value = ResetPassword.PASSWORD_RESET_FEATURE
)
public class ResetPassword extends AuthenticationPage<ResetPassword.PasswordForm> implements PostAuthenticatorPage {

	// The licensing annotation and both assertFeature calls use this one name.
	public static final String PASSWORD_RESET_FEATURE = "Password Reset";
	
	static Logger log = LoggerFactory.getLogger(ResetPassword.class);
	
	@Autowired
	private UserService userService;
	
	@Autowired
	private AuthenticationService authenticationService;
	
	@Autowired
	private PageCache pageCache;
	
	@Autowired
	private PermissionService permissionService;

	@Autowired
	private EventService eventService;
	
	@Autowired
	private UsageService usageService;
	
	@Autowired
	private TenantService tenantService;
	
	@Autowired
	private FeatureEnablementService featureService;
	
	public ResetPassword() {
		super(PasswordForm.class);
	}

	@Override
	public String getUri() {
		return "reset-password";
	}

	@Override
	protected void doGenerateContent(Document document) throws FileNotFoundException {
		
		featureService.assertFeature(PASSWORD_RESET_FEATURE);
		
		AuthenticationState state = authenticationService.getCurrentState();
		// The page is reachable only within a password reset flow; the user is sent to login under
		// any other policy.
		if(!state.getPolicy().getResourceKey().equals("passwordResetPolicy")) {
			throw new PageRedirect(pageCache.resolvePage(Login.class));
		}
		
		// Both the required and the optional steps must be finished before the form is shown.
		if(!state.isRequiredAuthenticationComplete() || !state.isOptionalComplete()) {
			throw new PageRedirect(pageCache.resolvePage(Login.class));
		}
	}

	@Override
	public final boolean doForm(Document document, AuthenticationState state, PasswordForm form) throws FileNotFoundException {
		
		featureService.assertFeature(PASSWORD_RESET_FEATURE);
		
		// Blank covers null, empty and whitespace-only values. The user is redirected back to this
		// page with an error message.
		if(StringUtils.isBlank(form.getPassword()) || StringUtils.isBlank(form.getConfirmPassword())) {
			Feedback.error("default", "passwordsEmpty.text");
			throw new PageRedirect(this);
		}
		// The two values are compared exactly, including case and whitespace.
		if(!form.getPassword().equals(form.getConfirmPassword())) {
			Feedback.error("default", "passwordsDoNotMatch.text");
			throw new PageRedirect(this);
		}
		
		// System context is set before the user is changed and is cleared in the finally block,
		// whether the update succeeds or fails.
		permissionService.setupSystemContext();
		
		// The user whose password is changed comes from the authentication state, not from the
		// form.
		User user = authenticationService.getCurrentState().getUser();
		
		try {
			// This is read before setPassword, so it holds the old hash. Users that are not a
			// PasswordEnabledUser get "".
			String previousPasswordPartHash = user instanceof PasswordEnabledUser previousUser ? previousUser.getPasswordPartHash() : "";
			userService.setPassword(user, form.getPassword().toCharArray(), false, false);
			// The second hash is read from the same user object after setPassword has run.
			eventService.publishEvent(new PasswordResetEvent(user.getUsername(),
					user.getDisplayName(), 
					Request.getRemoteAddress(), 
					previousPasswordPartHash, 
					user instanceof PasswordEnabledUser currentUser ? currentUser.getPasswordPartHash() : ""));
			
			incrementPasswordResetStats();
			
			Feedback.success("default", "passwordChanged.text", user.getUsername());
			
		} catch(Throwable e) {
			eventService.publishEvent(new PasswordResetEvent(user.getUsername(), 
					user.getDisplayName(), 
					Request.getRemoteAddress(), e));
			Feedback.error(e.getMessage());
			log.error("Password reset failed", e);
			return false;
		} finally {
			permissionService.clearUserContext();
		}

		// This line is reached only on success. The redirect is thrown after the finally block has
		// already cleared the user context.
		throw new PageRedirect(pageCache.resolvePage(ResetComplete.class));
	}

	// Adds one reset for the current tenant and, if that tenant is not the system tenant, one more
	// under the system tenant. For example, a reset in tenant A adds 1 to A and 1 to system, while
	// a reset in the system tenant adds only 1.
	private void incrementPasswordResetStats() {
		usageService.incrementDailyValue("passwordReset");
		if(!tenantService.getCurrentTenant().isSystem()) {
			/**
			 * Add the reset stat to the system tenant
			 */
			tenantService.asSystem(() -> {
				usageService.incrementDailyValue("passwordReset");
			});
		}
		
	}

	@Override
	public Class<PasswordForm> getFormClass() {
		return PasswordForm.class;
	}

	@Override
	public boolean requiresProcessing(AuthenticationPolicy policy, User user) {
		// This must agree with the policy check in doGenerateContent, or the step would be offered
		// under a policy whose page then redirects to login.
		return policy.getResourceKey().equals("passwordResetPolicy");
	}

	@Override
	public Integer getWeight() {
		return Integer.MAX_VALUE;
	}

	@Override
	public String getBundle() {
		return "default";
	}

	@Override
	public boolean canAuthenticate(AuthenticationState state) {
		// Returns true for every state.
		return true;
	}

	@Override
	public String getAuthenticatorUUID() {
		return "6d2da5ec-a0c0-4de7-abc7-9d6204f3638e";
	}
	
	public interface PasswordForm {
		String getPassword();
		String getConfirmPassword();
	}

}
