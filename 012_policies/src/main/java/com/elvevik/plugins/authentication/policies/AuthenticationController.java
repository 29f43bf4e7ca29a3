/*
 * Serves authentication endpoints for a plugin. Two POST endpoints look up an authentication
 * module, one by resource key and one by UUID, and pass it to the authentication service to start
 * a temporary authentication with a return location. A GET page starts a password reset and always
 * ends by redirecting to the login page. A JSON endpoint lists the authentication modules. A chart
 * endpoint builds 90 days of daily counts for a named event; the result is cached per event and
 * per day, and a user context is set for the request and cleared afterwards.
 */
package com.elvevik.plugins.authentication.policies;

import com.elvevik.api.auth.AuthenticationPolicyService;
import com.elvevik.api.auth.AuthenticationService;
import com.elvevik.api.cache.CacheService;
import com.elvevik.api.charts.BarChartDateLongValue;
import com.elvevik.api.json.BootstrapTableResult;
import com.elvevik.api.json.ResourceStatus;
import com.elvevik.api.permissions.AccessDeniedException;
import com.elvevik.api.permissions.AuthenticatedController;
import com.elvevik.api.repository.UUIDReference;
import com.elvevik.api.servlet.PluginController;
import com.elvevik.api.session.UnauthorizedException;
import com.elvevik.api.stats.UsageService;
import com.elvevik.api.tenant.FeatureEnablementService;
import com.elvevik.api.ui.Feedback;
import com.elvevik.api.ui.PageCache;
import com.elvevik.api.ui.PageRedirect;
import com.elvevik.api.ui.pages.auth.Login;
import com.elvevik.plugins.authentication.policies.reset.PasswordResetAuthenticationPolicy;
import com.elvevik.utils.Utils;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Random;

import org.apache.commons.lang.time.DateUtils;
import org.pf4j.Extension;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

@Extension
@Controller
public class AuthenticationController extends AuthenticatedController implements PluginController {

	@Autowired
	private AuthenticationPolicyService policyService; 

	@Autowired
	private AuthenticationService authenticationService;
	
	@Autowired
	private PageCache pageCache;
	
	@Autowired
	private UsageService usageService;
	
	/**
	 * Holds the per-event chart caches read and filled by getDailyInstances.
	 */
	@Autowired
	private CacheService cacheService;
	
	/**
	 * Used only to check that the Password Reset feature is enabled before a reset starts.
	 */
	@Autowired
	private FeatureEnablementService featureService;

	/**
	 * Resolves the module from the authenticator resource key; an unknown key throws
	 * AccessDeniedException, so nothing is launched.
	 */
	@PostMapping("/app/api/start-temporary-auth")
	public void startTemporaryAuth(HttpServletRequest request, HttpServletResponse response, @RequestParam String authenticator, @RequestParam String returnTo) throws IOException, AccessDeniedException, UnauthorizedException {
		
		var pm = authenticationService.getAuthenticationModuleByResourceKey(authenticator);
		
		if(Objects.isNull(pm)) {
			throw new AccessDeniedException("Authenticator not available");
		}
		
		// The module's name, the caller's returnTo and the module itself are passed to the service
		// unchanged.
		authenticationService.launchTemporaryAuthentication(pm.getName(), returnTo, pm);

	}
	
	/**
	 * Same flow as startTemporaryAuth, except that the module is found by the UUID in the path
	 * rather than by the authenticator parameter.
	 */
	@PostMapping("/app/api/start-temporary-auth/{uuid}")
	public void startTemporaryAuthWithUUID(HttpServletRequest request, HttpServletResponse response, @RequestParam String authenticator, @RequestParam String returnTo, @PathVariable String uuid) throws IOException, AccessDeniedException, UnauthorizedException {
		
		var pm = authenticationService.getAuthenticationModuleByUUID(uuid);
		
		if(Objects.isNull(pm)) {
			throw new AccessDeniedException("Authenticator not available");
		}
		
		authenticationService.launchTemporaryAuthentication(pm.getName(), returnTo, pm);

	}

	/**
	 * Whatever happens inside the try block, the response is a redirect to the login page; a
	 * failed feature check or policy lookup only becomes an error message.
	 */
	@RequestMapping(value = "/start-password-reset", method = RequestMethod.GET, produces = MediaType.TEXT_HTML_VALUE)
	public void startPasswordReset(HttpServletRequest request, HttpServletResponse response) throws IOException, AccessDeniedException, UnauthorizedException {
		
		try {
			
			featureService.assertFeature("Password Reset");
			// This runs only once the feature check has passed, because a throwing assertFeature
			// jumps straight to the catch block.
			var policy = policyService.getDefaultPolicy(PasswordResetAuthenticationPolicy.class);
			authenticationService.createAuthenticationState(policy);
			
		}
		catch(Throwable e) {
			// Catching Throwable turns even errors into feedback text rather than an error
			// response.
			Feedback.error(e.getMessage());
		}
		
		// The method never returns normally; it ends by throwing PageRedirect with the resolved
		// login page.
		throw new PageRedirect(pageCache.resolvePage(Login.class));

	}
	
	@RequestMapping(value = "/app/api/authentication/providers", method = RequestMethod.GET, produces = MediaType.APPLICATION_JSON_VALUE)
	@ResponseStatus(code = HttpStatus.OK)
	@ResponseBody
	public BootstrapTableResult<UUIDReference> getProviders(HttpServletRequest request, HttpServletResponse response) throws IOException, AccessDeniedException, UnauthorizedException {
		
		// Copies the modules into a list so the table result gets a List, whatever iterable the
		// service returns.
		var providers = new ArrayList<UUIDReference>();
		
		for(var ref : authenticationService.getAuthenticationModules()) {
			providers.add(ref);
		}

		return new BootstrapTableResult<>(providers);
	}
	
	@RequestMapping(value = "/app/api/authentication/self-service/{event}", method = RequestMethod.GET)
	@ResponseStatus(code = HttpStatus.OK)
	@ResponseBody
	public ResourceStatus<BarChartDateLongValue[]> getDailyInstances(HttpServletRequest request, HttpServletResponse response, @PathVariable String event) throws IOException {

		// The context is set before any lookup and cleared in the finally block, so it does not
		// stay set when an exception escapes.
		setupUserContext(request);

		try {

			// One cache per event, named passwordChart.<event>, keyed by date, with a lifetime of
			// one day in milliseconds (86,400,000).
			var cache = cacheService.<Date,List>getCacheOrCreate(String.format("passwordChart.%s", event), Date.class, List.class, 
					Duration.ofDays(1L).toMillis());
			
			// A hit for today's date means the chart was already built today; a miss rebuilds the
			// whole list.
			List<BarChartDateLongValue> revenue = cache.get(Utils.today());
			if(Objects.isNull(revenue)) {
				
				revenue = new ArrayList<BarChartDateLongValue>();
				
				var from = Calendar.getInstance();
				// Starts 90 days before today and stops before today, so the chart gets 90 daily
				// points, oldest first, and today itself is left out.
				from.setTime(DateUtils.addDays(Utils.today(), -90));
				
				while(from.getTime().before(Utils.today())) {
					
					// When the "elvevik.development" system property is true, values are random.
					// Weekends get 0 to 2 and weekdays get 0 to 9, because the upper bound is
					// exclusive.
					if(Boolean.getBoolean("elvevik.development")) {
						if(from.get(Calendar.DAY_OF_WEEK)==Calendar.SUNDAY || from.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY) {
							revenue.add(new BarChartDateLongValue(from.getTime(), new Random().nextLong(0l, 3l)));
						} else {
							revenue.add(new BarChartDateLongValue(from.getTime(), new Random().nextLong(0l, 10l)));
						}
					} else {
						// Outside development mode, each point is the usage service's daily value
						// for the event on that date.
						revenue.add(new BarChartDateLongValue(from.getTime(), usageService.getDailyValue(event, from.getTime())));	
					}
					
					from.setTime(DateUtils.addDays(from.getTime(), 1));
				}
				
				// Random development data is never cached, so each request makes new values; real
				// data is stored under today's date.
				if(!Boolean.getBoolean("elvevik.development")) {
					cache.put(Utils.today(), revenue);
				}
				
			}

			return new ResourceStatus<BarChartDateLongValue[]>(revenue.toArray(new BarChartDateLongValue[0]));
		} finally {
			clearUserContext();
		}
	}
	
}
