/*
 * Web endpoints for the account unlock flow. The first request starts an authentication state with
 * the default AccountUnlockAuthenticationPolicy and sends the browser to the login page. The
 * second, a JSON call, checks that the current state belongs to that policy and is fully complete.
 * It then unlocks the user's Windows account under a system permission context and publishes a
 * success or failure AccountUnlockEvent. Successful unlocks are also counted in daily usage stats.
 */
package com.elvevik.plugins.windows.unlock;

import com.elvevik.api.auth.AuthenticationPolicy;
import com.elvevik.api.auth.AuthenticationPolicyService;
import com.elvevik.api.auth.AuthenticationService;
import com.elvevik.api.auth.AuthenticationState;
import com.elvevik.api.events.EventService;
import com.elvevik.api.json.RequestStatus;
import com.elvevik.api.json.RequestStatusImpl;
import com.elvevik.api.permissions.AccessDeniedException;
import com.elvevik.api.permissions.PermissionService;
import com.elvevik.api.servlet.PluginController;
import com.elvevik.api.servlet.Request;
import com.elvevik.api.session.UnauthorizedException;
import com.elvevik.api.stats.UsageService;
import com.elvevik.api.tenant.TenantService;
import com.elvevik.api.ui.Feedback;
import com.elvevik.api.ui.PageCache;
import com.elvevik.api.ui.PageRedirect;
import com.elvevik.api.ui.pages.auth.Login;
import com.elvevik.api.user.User;
import com.elvevik.plugins.windows.WinloginService;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.pf4j.Extension;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@Extension
public class AccountUnlockController implements PluginController {

    static Logger log = LoggerFactory.getLogger(AccountUnlockController.class);

    @Autowired
    private AuthenticationService authenticationService;
    
    @Autowired
    private AuthenticationPolicyService policyService;
    
    @Autowired
    private PageCache pageCache;

    @Autowired
    private PermissionService permissionService;
    
    @Autowired
    private EventService eventService; 
    
    @Autowired
    private UsageService usageService;
    
    @Autowired
    private WinloginService windowsService;
    
    @Autowired
    private TenantService tenantService;
    
    /**
     * Always ends by throwing PageRedirect to the login page. If fetching the policy or creating
     * the state throws, the message is queued as error feedback and the redirect still happens.
     */
    @RequestMapping(value = "/start-account-unlock" , method = RequestMethod.GET, produces="text/html")
    public void startUnlockAccount(final HttpServletRequest request, final HttpServletResponse response) throws IOException, AccessDeniedException, UnauthorizedException {
        try {
            AuthenticationPolicy policy = policyService.getDefaultPolicy(AccountUnlockAuthenticationPolicy.class);
            authenticationService.createAuthenticationState(policy);
        } catch(Throwable e) {
            Feedback.error(e.getMessage());
        }
        throw new PageRedirect(pageCache.resolvePage(Login.class));
    }
    
    @ResponseBody()
    @RequestMapping(value = "/app/api/windows/unlock" , method = RequestMethod.GET, produces="application/json")
    public RequestStatus doAccountUnlock(final HttpServletRequest request, final HttpServletResponse response) throws IOException, AccessDeniedException, UnauthorizedException {
        // Three checks must all pass: the state's policy key is accountUnlock, the required steps
        // are complete, and the optional steps are complete. If any one fails, the method returns
        // a false status and nothing is unlocked.
        AuthenticationState state = authenticationService.getCurrentState();
        if(!state.getPolicy().getResourceKey().equals(AccountUnlockAuthenticationPolicy.RESOURCE_KEY)
                || !state.isRequiredAuthenticationComplete() || !state.isOptionalComplete()) {
            return new RequestStatusImpl(false, "Account unlock authentication has not been completed");
        }
        // System context is set only after the checks pass and before the try, so the finally
        // block clears it on both success and failure.
        permissionService.setupSystemContext();
        User user = state.getUser();
        try {
            windowsService.unlockAccount(user);
            eventService.publishEvent(new AccountUnlockEvent(user.getUsername(), user.getDisplayName(), Request.getRemoteAddress()));
            // Stats are counted only after unlockAccount and the event publish both succeed; a
            // throw from either skips them and goes to the failure branch.
            incrementAccountUnlockStats();
            return new RequestStatusImpl(true);
        } catch(Throwable e) {
            // The failure event carries the same user details plus the exception. The message is
            // also queued as feedback, logged, and returned as the status text.
            eventService.publishEvent(new AccountUnlockEvent(user.getUsername(), user.getDisplayName(), Request.getRemoteAddress(), e));
            Feedback.error(e.getMessage());
            log.error("Account unlock failed", e);
            return new RequestStatusImpl(false, e.getMessage());
        } finally {
            permissionService.clearUserContext();
        }
    }

    /**
     * Adds one to the daily accountUnlock counter for the current tenant. For a non-system tenant
     * it adds one again as the system tenant, so the system count covers every tenant. For
     * example, an unlock in a non-system tenant adds 1 there and 1 to system, while an unlock in
     * the system tenant adds 1 once.
     */
    private void incrementAccountUnlockStats() {
        usageService.incrementDailyValue(AccountUnlockEvent.RESOURCE_KEY);
        if(!tenantService.getCurrentTenant().isSystem()) {
            tenantService.asSystem(() -> {
                usageService.incrementDailyValue(AccountUnlockEvent.RESOURCE_KEY);
            });
        }
    }

}
