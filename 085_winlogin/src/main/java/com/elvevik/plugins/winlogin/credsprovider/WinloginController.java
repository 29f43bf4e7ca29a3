/*
 * Serves the HTTP endpoints that the Windows credential provider calls during desktop login, plus
 * one chart-data endpoint for the web UI. Each provider endpoint runs verifyRequest from
 * ComputerVerificationController, which yields the calling Computer. start creates a Curve25519
 * key pair and keeps it in the session. setupWindowsAuthentication must follow start in the same
 * session: it combines the stored private key with the client's public value f into a shared
 * secret, decrypts the password with it, and creates an authentication state. The mfa endpoint
 * reports whether a login prompt is needed, and loginHistory builds a week of hourly login counts,
 * cached per target and per day.
 */
package com.elvevik.plugins.winlogin.credsprovider;

import com.elvevik.api.app.ApplicationProperties;
import com.elvevik.api.app.AutowiredExtension;
import com.elvevik.api.auth.AuthenticationPolicy;
import com.elvevik.api.auth.AuthenticationService;
import com.elvevik.api.auth.AuthenticationState;
import com.elvevik.api.cache.CacheService;
import com.elvevik.api.db.SingletonObjectDatabase;
import com.elvevik.api.entity.ObjectNotFoundException;
import com.elvevik.api.json.RequestStatus;
import com.elvevik.api.json.RequestStatusImpl;
import com.elvevik.api.json.ResourceStatus;
import com.elvevik.api.permissions.AccessDeniedException;
import com.elvevik.api.permissions.AuthenticatedContext;
import com.elvevik.api.servlet.PluginController;
import com.elvevik.api.servlet.Request;
import com.elvevik.api.session.SessionTimeoutException;
import com.elvevik.api.session.UnauthorizedException;
import com.elvevik.api.stats.UsageService;
import com.elvevik.api.tenant.FeatureEnablementService;
import com.elvevik.api.ui.PageCache;
import com.elvevik.api.ui.PageRedirect;
import com.elvevik.api.ui.UriRedirect;
import com.elvevik.api.user.User;
import com.elvevik.api.user.UserService;
import com.elvevik.plugins.amcharts.BarChartLongValue;
import com.elvevik.plugins.features.LicenseConfigurationService;
import com.elvevik.plugins.features.SeatService;
import com.elvevik.plugins.windows.users.WindowsUser;
import com.elvevik.plugins.winlogin.WindowsRDPPolicy;
import com.elvevik.plugins.winlogin.computers.Computer;
import com.elvevik.plugins.winlogin.computers.ComputerConfiguration;
import com.elvevik.plugins.winlogin.computers.ComputerVerificationController;
import com.elvevik.plugins.winlogin.computers.UserInfo;
import com.elvevik.utils.Curve25519Utils;
import com.elvevik.utils.Utils;
import com.sshtools.common.ssh.components.jce.Curve25519;
import com.sshtools.common.ssh.components.jce.JCEComponentManager;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.pf4j.Extension;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

@Controller
@Extension
public class WinloginController extends ComputerVerificationController implements PluginController {

	private static final Logger log = LoggerFactory.getLogger(WinloginController.class);
	
	/**
	 * Allowed values for the {target} path variable of the login-history endpoint. Any other value
	 * gets an unsuccessful status before a cache is created, so at most three chart caches exist.
	 */
	private static final Set<String> LOGIN_HISTORY_TARGETS = Set.of("windowsLoginEvent", "windowsRdpPolicy", "windowsLoginPolicy");
	
	@Autowired
	private UserService userService; 
	
	@Autowired
	private SingletonObjectDatabase<ComputerConfiguration> windowsConfig; 

	@Autowired
	private AuthenticationService authenticationService;
	
	@Autowired
	private PageCache pageCache; 
	
	@Autowired
	private CacheService cacheService;
	
	@Autowired
	private UsageService usageService;

	@AutowiredExtension
	private FeatureEnablementService featureService;
	
	@AutowiredExtension
	private LicenseConfigurationService licenseService;
	
	@Autowired
	private CredentialProviderService loginService;

	@AutowiredExtension
	private SeatService seatService;

	@RequestMapping(value = "/app/api/winlogin/start", method = RequestMethod.GET, produces = "text/html")
	@ResponseStatus(value = HttpStatus.OK)
	@ResponseBody
	@AuthenticatedContext(system = true)
	public String start(HttpServletRequest request,
						 HttpServletResponse response)
			throws AccessDeniedException, UnauthorizedException, SessionTimeoutException, IOException {
		
		// Rejects callers that are not a verified computer before any key material is made.
		verifyRequest(request, response);
		
		byte e[] = new byte[32];
		byte privateKey[] = new byte[32];
		JCEComponentManager.getSecureRandom().nextBytes(privateKey);
		// keygen fills e with the public value for the random 32-byte private key. Both are stored
		// in the session under "e" and "privateKey", and setupWindowsAuthentication later reads
		// the private key from there.
		Curve25519.keygen(e, null, privateKey);
		request.getSession().setAttribute("e", e);
        request.getSession().setAttribute("privateKey", privateKey);
		
        // The method never returns its String; the thrown redirect is the response.
        throw new UriRedirect("/app/ui/windows-start-login");
	}
	


	@RequestMapping(value = "/app/api/winlogin/setup", method = RequestMethod.POST, produces = "application/json")
	@ResponseStatus(value = HttpStatus.OK)
	@ResponseBody
	@AuthenticatedContext(system = true)
	public RequestStatus setupWindowsAuthentication(HttpServletRequest request,
			 HttpServletResponse response,
			 @RequestParam String scheme,
			 @RequestParam String domain,
			 @RequestParam String username,
			 @RequestParam String password,
			 @RequestParam String deviceId,
			 @RequestParam String f) throws AccessDeniedException, UnauthorizedException, SessionTimeoutException, IOException {

		try {
			
			// Checked before verifyRequest, so an unlicensed tenant gets a plain false status
			// without any computer check.
			if(!featureService.isEnabled("Windows Credential Provider")) {
				log.info("Tenant {} is not licensed for Desktop 2FA", getCurrentTenant().getName());
	            return new RequestStatusImpl(false);
			}
			
			Computer computer = verifyRequest(request, response);
			
			// user stays null when username is blank. resolveWindowsScheme then receives null, and
			// the seat and session-identity steps below are skipped.
			User user = null;
			
			if(StringUtils.isNotBlank(username)) {
				user = userService.getUser(username);
			}
			
			AuthenticationPolicy policy = loginService.resolveWindowsScheme(scheme, user);
			
			// f is the client's Base64 public value. It is kept in the session and also used
			// straight away for the key agreement below.
			request.getSession().setAttribute("f", f);
			
			if(log.isInfoEnabled()) {
				log.info("Setting up windows desktop scheme {} for {}/{}", scheme, domain, username);
			}
			
	        // The private key comes from the session filled by start, so this endpoint depends on
	        // start having run earlier in the same session.
	        byte[] privateKey = (byte[])Request.get().getSession().getAttribute("privateKey");
			byte shared_secret[] = new byte[32];
	        Curve25519.curve(shared_secret, privateKey, Base64.getDecoder().decode(f));
			// The shared secret is stored as "secret" so later requests in this session can use
			// the same key.
			request.getSession().setAttribute("secret", shared_secret);
			
			if(StringUtils.isNotBlank(password)) {
				// Only a non-blank password is decrypted with the shared secret; a blank one is
				// left as sent.
				password = Curve25519Utils.decrypt(shared_secret, password, "password");
			}

			/* make sure there is no previous authentication state left behind, just in case the user is logged
			   in, they won't get stuck */
			authenticationService.clearAuthenticationState();

			if(Objects.nonNull(policy)) {
				/* there is a requirement to enforce a policy for this domain and user */

				if(!"passwordReset".equals(scheme) && !"accountUnlock".equals(scheme)) {
					// Reached for every scheme except passwordReset and accountUnlock, which skip
					// domain and password validation altogether.
					if(!validateDomain(user, domain, computer, password, policy)) {
						if(log.isInfoEnabled()) {
							log.info("User domain/computer is invalid for this configuration {}/{}", domain, username);
						}
						
					
						return new RequestStatusImpl(false);			
					}
				}
				
				if(Objects.nonNull(user)) {
					try {
						// A seat is acquired only for a resolved user. Any failure becomes a
						// failed status carrying its message, and no authentication state is
						// created.
						seatService.aquireSeat(user);
					}
					catch(Throwable e) {
						return new RequestStatusImpl(false, e.getMessage());
					}
				}
				
				// When the policy completes, the user is redirected to CompleteWindowsLoginPage.
				// The state is created after clearAuthenticationState above, so it replaces any
				// earlier state.
				AuthenticationState state = authenticationService.createAuthenticationState(policy,
						new PageRedirect(pageCache.resolvePage(CompleteWindowsLoginPage.class)),
						user);

				// Window branding follows the singleton ComputerConfiguration. Cancelling returns
				// to the start page, and starting again is disabled.
				state.setDecorateWindow(windowsConfig.getObject(ComputerConfiguration.class).getBrandCredentialProvider());
				state.setCancelURL("/app/ui/windows-start-login");
				state.disableStartAgain();
				
				if(StringUtils.isNotBlank(password)) {
					// The decrypted password is carried on the authentication state for the later
					// login steps.
					state.setAttribute("password", password);
				}

				if(deviceId!=null) {
					request.getSession().setAttribute("deviceId", deviceId);
				}
				
				// Domain and username are kept in the session only when a user was resolved;
				// deviceId above is kept whenever it is present.
				if(Objects.nonNull(user)) {
					request.getSession().setAttribute("domain", domain);
					request.getSession().setAttribute("username", username);
				}
	            
	            return new RequestStatusImpl(true);
			}
			else {			
				/* no authentication policy assigned for this domain/user */

				if(log.isInfoEnabled()) {
					/* TODO look at message to use i18n */
					log.info("No authentication policy for {}/{}", domain, username); 
				}

				return new RequestStatusImpl(false);
			}
		} catch (ObjectNotFoundException e) {
			/* TODO look at message to use i18n */
			log.warn("Cannot find user {}", username);
            // Raised by getUser for an unknown username; the client gets a failure with no
            // message.
            return new RequestStatusImpl(false);
		} catch (AccessDeniedException e) {
			/* TODO look at message to use i18n */
			log.warn("Bad credentials {}", username);
			// Reached when validateDomain rejects a local user's password, so "Bad username or
			// password!" is returned to the client.
			return new RequestStatusImpl(false, e.getMessage());
		} catch(Throwable t) {
			
			log.error("Failed to setup windows authentication", t);
            // Any other failure is logged with its stack trace, but the client sees only this
            // fixed message.
            return new RequestStatusImpl(false, 
            		"An unexpected error occurred. Please contact your System Administrator.");
		}
		
	}
	
	@RequestMapping(value = "/app/api/winlogin/verify/{username}", method = RequestMethod.GET, produces = "application/json")
	@ResponseStatus(value = HttpStatus.OK)
	@ResponseBody
	@AuthenticatedContext(system = true)
	public ResourceStatus<Boolean> verifyAccount(HttpServletRequest request,
			 HttpServletResponse response,
			 @PathVariable String username) throws AccessDeniedException, UnauthorizedException, SessionTimeoutException, IOException {
		
		// verifyRequest runs outside the try, so its exceptions propagate instead of becoming a
		// failed status.
		verifyRequest(request, response);
		
		try {
			
			if(log.isInfoEnabled()) {
				log.info("Verifying account {}", StringUtils.defaultIfBlank(username, "Other User"));
			}
			
			ResourceStatus<Boolean> status = new ResourceStatus<>();
			// The resource is true when getUser returns a user. If getUser throws, for example for
			// an unknown name, the catch returns an unsuccessful status with the exception
			// message.
			status.setResource(Objects.nonNull(userService.getUser(username)));
			status.setSuccess(true);
			return status;
		} catch(Throwable t) {
			
			log.error("Failed to verify account", t);
            return new ResourceStatus<Boolean>(false, false, t.getMessage());
		}
		
	}
	
	/**
	 * Two mappings share this method: the shorter path leaves domain null, and domain is used only
	 * in the log line.
	 */
	@RequestMapping(value = {"/app/api/winlogin/v4/mfa/{domain}/{username}/{scheme}", "/app/api/winlogin/v4/mfa/{username}/{scheme}"}, method = RequestMethod.GET, produces = "application/json; charset=UTF-8")
	@ResponseStatus(value = HttpStatus.OK)
	@ResponseBody
	@AuthenticatedContext(system = true)
	public UserStatus isMultiFactorAuthenticationRequiredV4(HttpServletRequest request,
			HttpServletResponse response,
			@PathVariable(required = false) String domain,
			@PathVariable String username,
			@PathVariable String scheme,
			@RequestParam(required = false, defaultValue = "") String part ) throws AccessDeniedException, UnauthorizedException, SessionTimeoutException, IOException {
		
		verifyRequest(request, response);
		
		long started = System.currentTimeMillis();

		if(log.isInfoEnabled()) {
			log.info("Windows scheme {} started by {}/{} ", scheme, domain, username);
		}
		
		try {
			
			UserInfo userInfo = loginService.getUserInfo(username, part);
			// Active Directory users always count as correct, because no hash is compared for
			// them. For other users, part must equal the stored password-part hash.
			boolean passwordCorrect = userInfo.isActiveDirectory() ? true : userInfo.getPasswordPartHash().equals(part);
			
			if(!userInfo.isActiveDirectory() && log.isInfoEnabled()) {
				log.info("Users password check for {} is {}", username, ( passwordCorrect ? "CORRECT" : "INCORRECT"));
			}
			
			try {
				if(featureService.isEnabled("Windows Desktop 2FA")) {
					log.info("Desktop 2FA is enabled for {}", username);
					
					// The raw part is stored in the session as "passwordHash" whether or not the
					// hash matched.
					Request.get().getSession().setAttribute("passwordHash", part);
					
					boolean result = loginService.requiresLoginPrompt(scheme, username, part);
					
					log.info("{} {} require a login prompt ms={}", username, result ?  "DOES" : "DOES NOT", System.currentTimeMillis() - started);
					
					// Codes: 1 when the password check passed and 2 when it failed, both under
					// Desktop 2FA. 3 means 2FA is off or the user was not found.
					return new UserStatus(result, userInfo, passwordCorrect ? 1 : 2);
				}
				
				log.info("Desktop 2FA is not supported for {} ms={}", username, System.currentTimeMillis() - started);
				return new UserStatus(false, userInfo, 3);
			}
			finally
			{
				// Runs after either return. User info is cached only when the password is correct
				// and elvevik.credsProvider.cache is true; it defaults to false.
				if(passwordCorrect && ApplicationProperties.getValue("elvevik.credsProvider.cache", false)) {
					
					// Runs after either return above, but only for users whose password check
					// passed.
					loginService.cacheUserInfo(userInfo);
					
				}
			}
			
		} catch (ObjectNotFoundException e) {
			
			// Thrown by getUserInfo before the inner try, so nothing is cached for unknown users.
			// The reply carries a minimal UserInfo built from the name.
			return new UserStatus(false, UserInfo.from(username), 3);
		}
	}
	

	/**
	 * A WindowsUser passes on a UPN suffix or Netbios prefix match with domain. Any other user
	 * must be logging in to this computer by name and, unless the policy is WindowsRDPPolicy, must
	 * give the right password. A null or empty domain is treated as the computer name.
	 */
	private boolean validateDomain(User user, String domain, Computer computer, String password, AuthenticationPolicy policy) {
		
		if(StringUtils.isEmpty(domain)) {
			log.info("No domain provided therefore assuming user is logging in locally to {}", computer.getName());
			domain = computer.getName();
		}
		
		if(user instanceof WindowsUser) {
			
			WindowsUser winuser = (WindowsUser)user;
			String upn = winuser.getOtherName();
			
			if(upn.toLowerCase().endsWith(String.format("@%s", domain.toLowerCase()))) {
				log.info("Validated user belongs to domain {} via their UPN {}", domain, upn);
				
				return true;
			}
			else {
				
				String netbiosName = winuser.getNetbiosName();
				
				// This is a case-sensitive prefix test, unlike the UPN check: a Netbios name
				// starting "CORP" passes for domain "CORP" or "CO" but not for "corp".
				if(Objects.nonNull(netbiosName) && netbiosName.startsWith(domain)) {
					log.info("Validated user belongs to domain {} via their Netbios name {}", domain, netbiosName);
					return true;
				}			
				
				log.info("Domain validation failed for user {} against domain value {} and Netbios name {}", winuser.getOtherName(), domain, netbiosName);
				
				return false;
			}
		}
		else {
			// Users that are not WindowsUser pass only when the domain names this computer,
			// compared ignoring case.
			if(computer.getName().equalsIgnoreCase(domain)) {
				
				if(log.isInfoEnabled()) {
					log.info("Validated local user is to logging in to {}", domain, computer.getName());
				}
				
				// RDP policies accept the local user without a password check.
				if(policy instanceof WindowsRDPPolicy) {
					if(log.isInfoEnabled()) {
						log.info("Allowing local Windows RDP user on {}", computer.getName());
					}
					return true;
				}

				// A wrong password throws instead of returning false, so
				// setupWindowsAuthentication reports it through its AccessDeniedException handler
				// with the message.
				boolean valid = userService.verifyPassword(user, password.toCharArray());
				
				if(log.isInfoEnabled()) {
					log.info("Users password is {}", ( valid ? "valid" : "INVALID"));
				}
				if(!valid) {
					throw new AccessDeniedException("Bad username or password!");
				}
			
				return true;
			}
			else {
				if(log.isInfoEnabled()) {
					log.info("Local user cannot log into {} from {}", domain, computer.getName());
				}
				return false;
			}
		}
	
	}
	
	/* Web Application API Controllers */
	
	@RequestMapping(value = "/app/api/windows/loginHistory/{target}", method = RequestMethod.GET)
	@ResponseStatus(code = HttpStatus.OK)
	@ResponseBody
	public ResourceStatus<BarChartLongValue[]> generateLoginHistoryByHourData(HttpServletRequest request, HttpServletResponse response, @PathVariable String target) throws IOException {
		
		// The user context set here is cleared in the finally block, including after the early
		// unsuccessful return.
		setupUserContext(request);
	
		try {

			if(!LOGIN_HISTORY_TARGETS.contains(target)) {
				ResourceStatus<BarChartLongValue[]> status = new ResourceStatus<>();
				status.setSuccess(false);
				return status;
			}

			// There is one cache per target, created with a one-day duration and keyed by today's
			// date, so the first request of each day rebuilds that day's data.
			Map<Date, List> cache = cacheService.getCacheOrCreate(String.format("windowsLoginChart.%s", target), Date.class, List.class, Duration.ofDays(1).toMillis());
			
			List<BarChartLongValue> results = cache.get(Utils.today());
			
			// Counts always include windowsLoginEvent plus the target. When the target is
			// windowsLoginEvent itself, the set holds just that one key.
			Set<String> targets = new HashSet<>();
			targets.add("windowsLoginEvent");
			targets.add(target);
			Random  rnd = new Random();
			
			if(Objects.isNull(results)) {
				
				results = new ArrayList<>();
				
				// The window starts seven days before today and moves forward one hour per loop
				// until today. For example, 7 days × 24 hours gives 168 bars when today() and
				// todayCalendar() mark the same instant.
				Calendar startDate = Calendar.getInstance();
				startDate.setTime(DateUtils.addDays(Utils.today(), -7));
				Date endDate = DateUtils.addHours(startDate.getTime(), 1);
				
				while(startDate.before(Utils.todayCalendar())) {
					
					// The elvevik.development system property swaps real counts for random ones:
					// below 40 in the first two hours of each eight-hour block, otherwise below
					// 20. Labels look like "Mon 3, 2pm-3pm".
					results.add(
							new BarChartLongValue().
								setValue(
										Boolean.getBoolean("elvevik.development") ? 
												rnd.nextInt((startDate.get(Calendar.HOUR_OF_DAY) % 8) < 2 ? 40 : 20) :
												usageService.sumAnd(startDate.getTime(), endDate,targets.toArray(new String[0])).longValue()).
								setLabel(Utils.formatDate(startDate.getTime(), "E d, h") + Utils.formatDate(startDate.getTime(),  "a").toLowerCase() + "-" + Utils.formatDate(endDate, "h")  + Utils.formatDate(endDate, "a").toLowerCase()));
					
					// The old end becomes the new start, so the hourly windows follow each other
					// with no gap or overlap.
					startDate.setTime(endDate);
					endDate = DateUtils.addHours(endDate, 1);
				}
			
				// Only a newly built list is stored; a list already in the cache is returned as it
				// is.
				cache.put(Utils.today(), results);
			}
			
			return new ResourceStatus<BarChartLongValue[]>(results.toArray(new BarChartLongValue[0]));
		}
		finally {
			clearUserContext();
		}
		
	}
}
