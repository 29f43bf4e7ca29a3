/*
 * Stand-in for the platform that loads these plug-ins: its OAuth2 token endpoint, POST /oauth2/token
 * with the password grant (username, password, scope separated by spaces, client_id) or the
 * authorization code grant (code, redirect_uri, client_id: a code of the authorization endpoint,
 * for the scopes asked there). A DPoP header binds the token to the proof's key (token_type DPoP).
 * Answers as RFC 6749 does.
 */
package com.elvevik.api.auth.oauth2;

import com.elvevik.api.auth.oauth2.OAuth2TokenService.AuthorizationCode;
import com.elvevik.api.permissions.AccessDeniedException;
import com.elvevik.api.session.UnauthorizedException;
import com.elvevik.api.ui.pages.auth.Login;
import com.elvevik.api.user.User;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class OAuth2TokenController {

	@Autowired
	private OAuth2TokenService tokenService;

	@Autowired
	private Login login;

	@PostMapping("/oauth2/token")
	public ResponseEntity<Map<String, Object>> token(HttpServletRequest request, @RequestParam("grant_type") String grantType,
			@RequestParam(defaultValue = "") String username, @RequestParam(defaultValue = "") String password,
			@RequestParam(defaultValue = "") String scope, @RequestParam(name = "client_id", defaultValue = "") String clientId,
			@RequestParam(defaultValue = "") String code, @RequestParam(name = "redirect_uri", defaultValue = "") String redirectUri) {
		Optional<User> user;
		List<String> scopes;
		if ("password".equals(grantType)) {
			user = login.authenticate(username, password.toCharArray());
			scopes = Arrays.stream(StringUtils.split(scope, ' ')).distinct().toList();
		} else if ("authorization_code".equals(grantType)) {
			var granted = tokenService.redeemCode(code, clientId, redirectUri);
			user = granted.map(AuthorizationCode::user);
			scopes = granted.map(AuthorizationCode::scopes).orElse(List.of());
		} else {
			return error(HttpStatus.BAD_REQUEST, "unsupported_grant_type");
		}
		if (user.isEmpty()) {
			return error(HttpStatus.BAD_REQUEST, "invalid_grant");
		}
		try {
			var proof = request.getHeader("DPoP");
			var jkt = proof == null ? null : tokenService.verifyProof(proof, "POST", request.getRequestURL().toString(), null);
			var token = tokenService.grant(user.get(), clientId, scopes, jkt);
			return ResponseEntity.ok(Map.of("access_token", token.getValue(), "token_type", jkt == null ? "Bearer" : "DPoP",
					"expires_in", OAuth2TokenService.LIFETIME.toSeconds(), "scope", String.join(" ", token.getScopes())));
		} catch (UnauthorizedException e) {
			return error(HttpStatus.BAD_REQUEST, "invalid_dpop_proof");
		} catch (AccessDeniedException e) {
			return error(HttpStatus.BAD_REQUEST, "invalid_scope");
		}
	}

	private static ResponseEntity<Map<String, Object>> error(HttpStatus status, String error) {
		return ResponseEntity.status(status).body(Map.of("error", error));
	}
}
