/*
 * Stand-in for the platform that loads these plug-ins: its OAuth2 token store. Grants tokens of the
 * scopes asked for (each scope's permissions checked for the user), bound to the client's DPoP key
 * where the client sent a proof, and finds them again by their value; and the authorization codes
 * of sign-ins at the authorization endpoint. Kept in memory.
 */
package com.elvevik.api.auth.oauth2;

import com.elvevik.api.app.App;
import com.elvevik.api.db.SearchField;
import com.elvevik.api.permissions.AccessDeniedException;
import com.elvevik.api.permissions.PermissionService;
import com.elvevik.api.session.UnauthorizedException;
import com.elvevik.api.tenant.TenantService;
import com.elvevik.api.user.User;
import com.elvevik.utils.Utils;
import com.nimbusds.jose.JOSEObjectType;
import com.nimbusds.jose.JWSVerifier;
import com.nimbusds.jose.crypto.ECDSAVerifier;
import com.nimbusds.jose.crypto.RSASSAVerifier;
import com.nimbusds.jose.jwk.ECKey;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.jwt.SignedJWT;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class OAuth2TokenService {

	static final Duration LIFETIME = Duration.ofHours(1);
	private static final Duration PROOF_AGE = Duration.ofMinutes(5);
	private static final Duration CODE_LIFETIME = Duration.ofMinutes(1);

	private final Map<String, OAuth2Token> tokens = new ConcurrentHashMap<>();
	private final Map<String, Long> proofsSeen = new ConcurrentHashMap<>();
	private final Map<String, AuthorizationCode> codes = new ConcurrentHashMap<>();

	/**
	 * What an authorization code grants: the user's sign-in for the client, the scopes it asked.
	 */
	public record AuthorizationCode(User user, String clientId, String redirectUri, List<String> scopes, long expires) {
	}

	@Autowired
	private PermissionService permissionService;

	@Autowired
	private TenantService tenantService;

	/**
	 * A token of the scopes for the user of the current tenant, bound to the DPoP key of the
	 * thumbprint where one is given.
	 *
	 * @throws AccessDeniedException where a scope is unknown or refused to the user
	 */
	public OAuth2Token grant(User user, String clientId, Collection<String> scopes, String jkt) {
		var request = Optional.of(new OAuth2Request(clientId, scopes));
		for (var id : scopes) {
			var scope = App.beans(OAuth2Scope.class).stream().filter(s -> s.getId().equals(id)).findFirst()
					.orElseThrow(() -> new AccessDeniedException("Unknown scope " + id));
			permissionService.as(user, () -> {
				scope.verifyPermissions(request, user);
				return null;
			});
		}
		var token = new OAuth2Token(UUID.randomUUID().toString(), Utils.generateRandomAlphaNumericString(48), user,
				tenantService.getCurrentTenant(), scopes, System.currentTimeMillis() + LIFETIME.toMillis(), jkt);
		tokens.put(token.getValue(), token);
		return token;
	}

	/**
	 * A code, usable once within a minute, that the client exchanges for a token of the scopes.
	 */
	public String issueCode(User user, String clientId, String redirectUri, List<String> scopes) {
		var now = System.currentTimeMillis();
		codes.values().removeIf(c -> c.expires() < now);
		var code = Utils.generateRandomAlphaNumericString(32);
		codes.put(code, new AuthorizationCode(user, clientId, redirectUri, scopes, now + CODE_LIFETIME.toMillis()));
		return code;
	}

	/**
	 * What the code grants where it was issued to the client for the redirect URI and has not
	 * expired; it is used up either way.
	 */
	public Optional<AuthorizationCode> redeemCode(String code, String clientId, String redirectUri) {
		return Optional.ofNullable(codes.remove(code)).filter(c -> c.expires() >= System.currentTimeMillis()
				&& c.clientId().equals(clientId) && c.redirectUri().equals(redirectUri));
	}

	/**
	 * The unexpired token the Authorization header ("Bearer" or "DPoP" and the token) carries.
	 *
	 * @throws UnauthorizedException where there is none
	 */
	public OAuth2Token getToken(String authorization) {
		var value = StringUtils.substringAfter(StringUtils.defaultString(authorization), " ").trim();
		var token = tokens.get(value);
		if (token == null || token.getExpires() <= System.currentTimeMillis()) {
			throw new UnauthorizedException("No valid access token");
		}
		return token;
	}

	/**
	 * The token of the Authorization header where it holds the scope.
	 *
	 * @throws UnauthorizedException where it is not valid or lacks the scope
	 */
	public OAuth2Token authenticate(String authorization, OAuth2Scope scope) {
		var token = getToken(authorization);
		if (!token.getScopes().contains(scope.getId())) {
			throw new UnauthorizedException("The access token lacks the scope " + scope.getId());
		}
		return token;
	}

	/**
	 * The number of the current tenant's tokens that meet the conditions.
	 */
	public long countTable(SearchField... fields) {
		var tenant = tenantService.getCurrentTenant();
		return tokens.values().stream().filter(t -> t.getTenant().equals(tenant))
				.filter(t -> SearchField.matchesAll(t, fields)).count();
	}

	/**
	 * Checks a DPoP proof (RFC 9449) for the request's method and URL, and for the access token
	 * where one is given; returns the thumbprint of the proof's key.
	 *
	 * @throws UnauthorizedException where the proof is missing or does not hold
	 */
	public String verifyProof(String proof, String method, String url, String accessToken) {
		if (StringUtils.isBlank(proof)) {
			throw new UnauthorizedException("No DPoP proof");
		}
		try {
			var jwt = SignedJWT.parse(proof);
			var header = jwt.getHeader();
			var jwk = header.getJWK();
			if (!new JOSEObjectType("dpop+jwt").equals(header.getType()) || jwk == null || jwk.isPrivate()) {
				throw new UnauthorizedException("Not a DPoP proof");
			}
			JWSVerifier verifier = jwk instanceof ECKey ec ? new ECDSAVerifier(ec)
					: jwk instanceof RSAKey rsa ? new RSASSAVerifier(rsa) : null;
			if (verifier == null || !jwt.verify(verifier)) {
				throw new UnauthorizedException("The DPoP proof's signature does not hold");
			}
			var claims = jwt.getJWTClaimsSet();
			var now = System.currentTimeMillis();
			proofsSeen.values().removeIf(at -> at < now - PROOF_AGE.toMillis());
			if (!method.equals(claims.getStringClaim("htm")) || !url.equals(claims.getStringClaim("htu"))
					|| claims.getIssueTime() == null || Math.abs(now - claims.getIssueTime().getTime()) > PROOF_AGE.toMillis()
					|| claims.getJWTID() == null || proofsSeen.putIfAbsent(claims.getJWTID(), now) != null) {
				throw new UnauthorizedException("The DPoP proof is not for this request");
			}
			if (accessToken != null && !Base64URL.encode(MessageDigest.getInstance("SHA-256")
					.digest(accessToken.getBytes(StandardCharsets.US_ASCII))).toString().equals(claims.getStringClaim("ath"))) {
				throw new UnauthorizedException("The DPoP proof is not for this access token");
			}
			return jwk.computeThumbprint().toString();
		} catch (UnauthorizedException e) {
			throw e;
		} catch (Exception e) {
			throw new UnauthorizedException("Bad DPoP proof: " + e.getMessage());
		}
	}
}
