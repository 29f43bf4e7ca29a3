/*
 * Stand-in for the platform that loads these plug-ins: its OAuth2 authorization endpoint, GET
 * /oauth2/authorize (RFC 6749 authorization code: response_type=code, client_id, redirect_uri, scope,
 * state), as an SSH client device uses it to sign its user in. The device's deviceFingerprint,
 * deviceName and deviceKey go into the HTTP session under those names; the visitor signs in at the
 * login page under the tenant's SSH login policy (sshLoginPolicy) and passes its post-authenticator
 * pages, which send it back here; it is then sent to redirect_uri with a code (and the state) that
 * POST /oauth2/token exchanges for a token of the scopes.
 */
package com.elvevik.api.auth.oauth2;

import com.elvevik.api.auth.AuthenticationPolicyService;
import com.elvevik.api.auth.AuthenticationService;
import com.elvevik.api.ui.UriRedirect;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Arrays;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.util.UriComponentsBuilder;

@Controller
public class OAuth2AuthorizationController {

	static final String DEVICE_POLICY = "sshLoginPolicy";

	private static final String REQUEST = OAuth2AuthorizationController.class.getName() + ".request";

	@Autowired
	private AuthenticationService authenticationService;

	@Autowired
	private AuthenticationPolicyService policyService;

	@Autowired
	private OAuth2TokenService tokenService;

	@GetMapping("/oauth2/authorize")
	public void authorize(HttpServletRequest request, HttpServletResponse response,
			@RequestParam("response_type") String responseType, @RequestParam("client_id") String clientId,
			@RequestParam("redirect_uri") String redirectUri, @RequestParam(defaultValue = "") String scope,
			@RequestParam(defaultValue = "") String state, @RequestParam String deviceFingerprint,
			@RequestParam String deviceName, @RequestParam String deviceKey) throws IOException {
		if (!"code".equals(responseType)) {
			response.sendError(HttpServletResponse.SC_BAD_REQUEST, "unsupported_response_type");
			return;
		}
		var session = request.getSession();
		var url = request.getRequestURI() + "?" + request.getQueryString();
		if (authenticationService.hasAuthenticationState() && url.equals(session.getAttribute(REQUEST))) {
			var signIn = authenticationService.getCurrentState();
			if (signIn.getUser() != null && DEVICE_POLICY.equals(signIn.getPolicy().getResourceKey())
					&& signIn.isRequiredAuthenticationComplete() && signIn.getPostAuthenticationPages().isEmpty()) {
				authenticationService.clearAuthenticationState();
				session.removeAttribute(REQUEST);
				var code = tokenService.issueCode(signIn.getUser(), clientId, redirectUri,
						Arrays.stream(StringUtils.split(scope, ' ')).distinct().toList());
				response.sendRedirect(UriComponentsBuilder.fromUriString(redirectUri).queryParam("code", code)
						.queryParam("state", state).encode().build().toUriString());
				return;
			}
		}
		Map.of("deviceFingerprint", deviceFingerprint, "deviceName", deviceName, "deviceKey", deviceKey)
				.forEach(session::setAttribute);
		session.setAttribute(REQUEST, url);
		authenticationService.createAuthenticationState(policyService.getDefaultPolicy(DEVICE_POLICY), new UriRedirect(url));
		response.sendRedirect("/app/ui/login");
	}
}
