/*
 * Stand-in for the platform that loads these plug-ins: the sign-in in progress of the current
 * visitor (an AuthenticationState in the HTTP session) and its steps: the policy's authenticators,
 * each on the page its AuthenticationProvider registered, then the post-authenticator pages (of
 * plug-ins not disabled) whose requiresProcessing holds, then the session starts (or, for a
 * temporary authentication of a signed-in user, the visitor returns to where it began).
 */
package com.elvevik.api.auth;

import com.elvevik.api.app.App;
import com.elvevik.api.app.PluginStarter;
import com.elvevik.api.repository.UUIDReference;
import com.elvevik.api.servlet.Request;
import com.elvevik.api.session.SessionUtils;
import com.elvevik.api.session.UnauthorizedException;
import com.elvevik.api.ui.AuthenticationPage;
import com.elvevik.api.ui.Page;
import com.elvevik.api.ui.PageCache;
import com.elvevik.api.ui.PageRedirect;
import com.elvevik.api.ui.Redirect;
import com.elvevik.api.user.PasswordEnabledUserDatabase;
import com.elvevik.api.user.User;
import com.elvevik.api.user.UserService;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class AuthenticationService {

	private static final Logger log = LoggerFactory.getLogger(AuthenticationService.class);

	static final String STATE = AuthenticationState.class.getName();

	@Autowired
	private UserService userService;

	@Autowired
	private AuthenticationPolicyService policyService;

	@Autowired
	private SessionUtils sessionUtils;

	@Autowired
	private PageCache pageCache;

	private final Map<String, List<Class<? extends Page>>> pages = new ConcurrentHashMap<>();

	public boolean hasAuthenticationState() {
		if (!Request.isAvailable()) {
			return false;
		}
		var http = Request.get().getSession(false);
		return http != null && http.getAttribute(STATE) != null;
	}

	/**
	 * The visitor's sign-in in progress; where there is none, an empty one under the login policy
	 * (no user, nothing complete) that is not kept.
	 */
	public AuthenticationState getCurrentState() {
		if (hasAuthenticationState()) {
			return (AuthenticationState) Request.get().getSession(false).getAttribute(STATE);
		}
		return new AuthenticationState(policyService.getDefaultPolicy(LoginAuthenticationPolicy.class), null);
	}

	/**
	 * Begins a sign-in under the policy by a user not yet known, in place of any other.
	 */
	public AuthenticationState createAuthenticationState(AuthenticationPolicy policy) {
		var state = new AuthenticationState(policy, null);
		Request.get().getSession(true).setAttribute(STATE, state);
		return state;
	}

	/**
	 * Begins a sign-in under the policy by a user not yet known, which once finished goes to the
	 * page given.
	 */
	public AuthenticationState createAuthenticationState(AuthenticationPolicy policy, Redirect finish) {
		var state = createAuthenticationState(policy);
		state.setFinishRedirect(finish);
		return state;
	}

	/**
	 * Begins the visitor's sign-in by the user under the policy, in place of any other: the
	 * required authenticators, then as many optional ones the user can pass as the policy asks. A
	 * sign-in under the policy begun without a user keeps the page it finishes at.
	 */
	public AuthenticationState createAuthenticationState(AuthenticationPolicy policy, User user) {
		var begun = hasAuthenticationState() ? getCurrentState() : null;
		var state = new AuthenticationState(policy, user);
		if (begun != null && begun.getUser() == null && begun.getPolicy() == policy) {
			state.setFinishRedirect(begun.getFinishRedirect());
		}
		try {
			state.setPasswordEnabled(userService.getDatabase(user) instanceof PasswordEnabledUserDatabase);
		} catch (RuntimeException e) {
			state.setPasswordEnabled(true);
		}
		state.getAuthenticators().addAll(policy.getRequiredAuthenticators());
		policy.getOptionalAuthenticators().stream().filter(m -> getPage(m).canAuthenticate(state))
				.limit(policy.getOptionalRequired()).forEach(state.getAuthenticators()::add);
		Request.get().getSession(true).setAttribute(STATE, state);
		return state;
	}

	/**
	 * Begins the sign-in as above, which once finished goes to the page given in place of the home
	 * page.
	 */
	public AuthenticationState createAuthenticationState(AuthenticationPolicy policy, Redirect finish, User user) {
		var state = createAuthenticationState(policy, user);
		state.setFinishRedirect(finish);
		return state;
	}

	/**
	 * Whether a sign-in of the user under the policy would pass post-authenticator pages.
	 */
	public boolean requiresPostAuthentication(AuthenticationPolicy policy, User user) {
		var state = new AuthenticationState(policy, user);
		return App.beans(PostAuthenticatorPage.class).stream().anyMatch(p -> p.requiresProcessing(state));
	}

	/**
	 * Clears the counts of failed sign-ins that lock users out (the stand-in keeps none).
	 */
	public void clearLoginThesholds() {
	}

	public void clearAuthenticationState() {
		if (hasAuthenticationState()) {
			Request.get().getSession(false).removeAttribute(STATE);
		}
	}

	/**
	 * Ends the step just done. Before the required authentication is complete, the authenticator
	 * of the page given is passed, and once none is left the post-authenticator pages whose
	 * requiresProcessing holds are queued; in post-authentication, the page given (else the
	 * current one) is done. The result names the next page, or that the sign-in is finished.
	 */
	public AuthenticationResult completeAuthentication(AuthenticationState state, Optional<? extends Page> page) {
		if (state.getUser() == null) {
			throw new IllegalStateException("No user is signing in");
		}
		if (!state.inPostAuthentication()) {
			if (page.isPresent() && page.get() instanceof AuthenticationPage<?> ap) {
				if (state.getAuthenticators().removeIf(m -> m.getUuid().equals(ap.getAuthenticatorUUID()))
						&& state.getPolicy().getOptionalAuthenticators().stream().anyMatch(m -> m.getUuid().equals(ap.getAuthenticatorUUID()))) {
					state.optionalCompleted();
				}
			}
			if (state.getAuthenticators().isEmpty()) {
				state.startPostAuthentication(App.beans(PostAuthenticatorPage.class).stream()
						.filter(p -> !state.getPostAuthenticationPages().contains(p))
						.filter(p -> App.bean(PluginStarter.class).isEnabled(p.getClass()))
						.filter(p -> p.requiresProcessing(state)).toList());
			}
		} else if (!state.getPostAuthenticationPages().isEmpty()) {
			var pending = state.getPostAuthenticationPages();
			pending.remove(page.isPresent() && pending.contains(page.get()) ? page.get() : pending.get(0));
		}
		return new AuthenticationResult(state);
	}

	/**
	 * Records that the user of the sign-in failed the page's step (the sign-in goes on).
	 */
	public void reportAuthenticationFailure(AuthenticationState state, Page page) {
		log.warn("Sign-in of {} failed at {}", state.getAttemptedUsername(), page.getUri());
	}

	/**
	 * Starts a check of the signed-in user by the authenticators given, which returns to returnTo
	 * when passed: sends the visitor to the first authenticator's page.
	 */
	public void launchTemporaryAuthentication(String name, String returnTo, UUIDReference... modules) {
		var user = sessionUtils.getCurrentUser();
		if (user == null) {
			throw new UnauthorizedException("Please sign in");
		}
		var policy = new TemporaryAuthenticationPolicy(name, returnTo);
		var required = new ArrayList<AuthenticationModule>();
		for (var ref : modules) {
			required.add(Objects.requireNonNull(getAuthenticationModule(ref.getUuid()), "No authenticator " + ref.getUuid()));
		}
		policy.setRequiredAuthenticators(required);
		var state = createAuthenticationState(policy, user);
		throw new PageRedirect(getPage(state.getAuthenticators().get(0)));
	}

	/**
	 * Links the provider to its pages; the first is where its authentication is done.
	 */
	@SafeVarargs
	public final void registerAuthenticationPage(AuthenticationProvider provider, Class<? extends Page>... pageClasses) {
		pages.put(provider.getAuthenticatorUUID(), List.of(pageClasses));
	}

	/**
	 * The page class of the authenticator with that key.
	 */
	public Class<? extends Page> getAuthenticationPage(String authenticatorKey) {
		var module = getAuthenticationModuleByResourceKey(authenticatorKey);
		if (module == null || !pages.containsKey(module.getUuid())) {
			throw new IllegalStateException("No page for authenticator " + authenticatorKey);
		}
		return pages.get(module.getUuid()).get(0);
	}

	/**
	 * The class of the authentication page the visitor was last shown.
	 */
	public Class<? extends Page> getCurrentPage() {
		return getCurrentState().getCurrentPage();
	}

	AuthenticationPage<?> getPage(AuthenticationModule module) {
		var registered = pages.get(module.getUuid());
		if (registered == null) {
			throw new IllegalStateException("No page for authenticator " + module.getName());
		}
		try {
			return (AuthenticationPage<?>) pageCache.resolvePage(registered.get(0));
		} catch (FileNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	public Collection<AuthenticationModule> getAuthenticationModules() {
		return App.beans(AuthenticationProvider.class).stream().map(AuthenticationModule::new).toList();
	}

	public AuthenticationProvider getAuthenticationProviderByUUID(String uuid) {
		return App.beans(AuthenticationProvider.class).stream().filter(p -> p.getAuthenticatorUUID().equals(uuid))
				.findFirst().orElse(null);
	}

	public AuthenticationModule getAuthenticationModule(String uuid) {
		return getAuthenticationModules().stream().filter(m -> m.getUuid().equals(uuid)).findFirst().orElse(null);
	}

	public AuthenticationModule getAuthenticationModuleByUUID(String uuid) {
		return getAuthenticationModule(uuid);
	}

	public AuthenticationModule getAuthenticationModuleByResourceKey(String resourceKey) {
		return getAuthenticationModules().stream().filter(m -> m.getResourceKey().equals(resourceKey)).findFirst()
				.orElse(null);
	}

	/**
	 * The authenticators a user can hold credentials for: every one in the program.
	 */
	public Collection<AuthenticationModule> resolveUserModules(User user) {
		return getAuthenticationModules();
	}
}
