/*
 * Issues short-lived OpenSSH user certificates over HTTP for servers registered by host-key
 * fingerprint. The sign endpoint authenticates the caller's OAuth2 token. It finds the server by
 * fingerprint and resolves the access policy for the requested login name. When that policy
 * requires it, it blocks until the user's mobile app approves or denies the request. It then turns
 * the policy into certificate critical options and extensions, signs the submitted public key with
 * the certificate authority stored for the chosen algorithm, records one usage event and returns
 * the certificate as text.
 */
package com.elvevik.plugins.sshteam.policy;

import com.elvevik.api.app.J;
import com.elvevik.api.auth.AuthenticationPolicyService;
import com.elvevik.api.auth.AuthenticationService;
import com.elvevik.api.auth.oauth2.OAuth2Requirement;
import com.elvevik.api.auth.oauth2.OAuth2Scope;
import com.elvevik.api.auth.oauth2.OAuth2Token;
import com.elvevik.api.auth.oauth2.OAuth2TokenService;
import com.elvevik.api.auth.oauth2.ResponseEntityException;
import com.elvevik.api.db.AutoSequence;
import com.elvevik.api.db.PersonalObjectDatabase;
import com.elvevik.api.db.SearchField;
import com.elvevik.api.db.SingletonObjectDatabase;
import com.elvevik.api.db.TenantAwareObjectDatabase;
import com.elvevik.api.encrypt.EncryptionService;
import com.elvevik.api.permissions.AccessDeniedException;
import com.elvevik.api.permissions.AuthenticatedController;
import com.elvevik.api.permissions.PermissionService;
import com.elvevik.api.servlet.PluginController;
import com.elvevik.api.session.SessionUtils;
import com.elvevik.api.session.UnauthorizedException;
import com.elvevik.api.stats.UsageService;
import com.elvevik.plugins.sshteam.apps.FirebaseService;
import com.elvevik.plugins.sshteam.apps.MobileApp;
import com.elvevik.plugins.sshteam.config.CertificateAuthority;
import com.elvevik.plugins.sshteam.config.KeyAlgorithm;
import com.elvevik.plugins.sshteam.servers.Server;
import com.elvevik.plugins.sshteam.tokens.TokenService;
import com.sshtools.common.publickey.CertificateExtension;
import com.sshtools.common.publickey.CriticalOption;
import com.sshtools.common.publickey.InvalidPassphraseException;
import com.sshtools.common.publickey.NamedCertificateExtension;
import com.sshtools.common.publickey.OpenSshCertificate;
import com.sshtools.common.publickey.SshCertificateAuthority;
import com.sshtools.common.publickey.SshKeyUtils;
import com.sshtools.common.ssh.components.SshKeyPair;
import com.sshtools.common.ssh.components.SshPublicKey;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;
import java.util.TimeZone;
import java.util.concurrent.TimeoutException;

import org.apache.commons.lang3.StringUtils;
import org.pf4j.Extension;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@Extension
public class ServerPolicyController extends AuthenticatedController implements PluginController {

	private static final Logger log = LoggerFactory.getLogger(ServerPolicyController.class);

	/**
	 * Usage event name, recorded once for each certificate that sign returns, with the token, its
	 * owner and the server as context.
	 */
	private static final String USAGE_ISSUED_CERT = "sshteam.issuedCertificate";
	
	@Autowired
	private UsageService usageService; 
	
	/**
	 * Servers are found here by host fingerprint, and the matched server also supplies the uuid
	 * used in the usage record.
	 */
	@Autowired
	private TenantAwareObjectDatabase<Server> serverDatabase; 
	
	/**
	 * Holds certificate authorities keyed by algorithm; sign picks the entry whose algorithm field
	 * equals the requested KeyAlgorithm's enum name.
	 */
	@Autowired
	private TenantAwareObjectDatabase<CertificateAuthority> certDatabase;
	
	@Autowired
	private ServerAccessPolicyService accessService;
	
	@Autowired
	private TokenService tokenService;
	
	@Autowired
	private EncryptionService encryptionService;
	
	@Autowired
	private AuthenticationService authenticationService; 

	@Autowired
	private AuthenticationPolicyService policyService;
	
	@Autowired
	private PermissionService permissionService; 
	
	@Autowired
	private SingletonObjectDatabase<SSHTeamsAuthenticationConfiguration> config;
	
	@Autowired
	private SessionUtils sessionUtils;
	
	@Autowired
	private FirebaseService firebaseService;
	
	/**
	 * Each user's registered mobile apps; how many there are and which are active decide which app
	 * receives the push request.
	 */
	@Autowired 
	private PersonalObjectDatabase<MobileApp> appDatabase;
	
	@Autowired
	private OAuth2TokenService oauthTokens; 
	
	@RequestMapping(value="/ssh/authorize", method = RequestMethod.POST)
	@OAuth2Requirement(dpopRequired = true, asUser = true,
			value = "sshteam-sign", required = true, response = true)
	@ResponseBody
	public void authorizeDevice(HttpServletRequest request, 
			HttpServletResponse response,
			@RequestHeader("Authorization") String authentication) throws IOException, AccessDeniedException, UnauthorizedException, ResponseEntityException {
	}
	
	/**
	 * Handles one signing request in order: authenticate the token, run the rest for the token's
	 * owner, resolve server and policy, get push approval if needed, then build and sign the
	 * certificate. Each early exit sends an HTTP error status and returns an empty string instead
	 * of a certificate.
	 */
	@RequestMapping(value="/ssh/sign", method = RequestMethod.POST)
	@OAuth2Requirement(dpopRequired = true, asUser = true,
			value = "sshteam-sign", required = true, response = true)
	@ResponseBody
	public String sign(HttpServletRequest request, 
			HttpServletResponse response,
			@RequestHeader(name = "Authorization", required = false) String authentication,
			@RequestParam String publicKey,
			@RequestParam String username,
			@RequestParam KeyAlgorithm algorithm,
			@RequestParam String fingerprint,
			@RequestParam String signature) throws IOException, AccessDeniedException, UnauthorizedException, ResponseEntityException {
     
		var token = oauthTokens.authenticate(authentication, J.b(OAuth2AuthorizeDeviceScope.class));
		
		// The lambda's return value becomes the response body. The log lines record both the token
		// owner and the requested login name, because the two can differ.
		return permissionService.as(token.getOwner(), () -> {
		
			log.info("Signing certificate for user {} {}@{}", token.getOwner().getUsername(), username, fingerprint);
			var server = serverDatabase.get(Server.class, SearchField.in("fingerprint", fingerprint));
			
			// The policy depends on both the server and the requested login name, and every
			// certificate option below is taken from it.
			var policy = accessService.resolvePolicy(server, username);

			if(policy.getRequirePushAuth()) {
				log.info("Push authentication required for user {} {}@{} biometricPolicy={}", token.getOwner().getUsername(), username, fingerprint, policy.getBiometricPolicy().name());
				Long count = appDatabase.getPersonalObjectCount(MobileApp.class, getCurrentUser());
				Long active = appDatabase.getPersonalObjectCount(MobileApp.class, getCurrentUser(), SearchField.eq("active", true));
				MobileApp app;
				// With no app the request fails with 409 and with one app that app is used. With
				// several apps, the app that is active is used if exactly one is active, otherwise
				// the first app returned. Example: three apps with two active gives active=2, so
				// the first of all three is picked.
				switch(count.intValue()) {
				case 0:
					response.sendError(HttpStatus.CONFLICT.value());
					return "";
				case 1:
					app = appDatabase.allPersonalObjects(MobileApp.class, getCurrentUser()).iterator().next();
					break;
				default:
					if(active.longValue() == 1L) {
						app = appDatabase.getPersonalObject(MobileApp.class, getCurrentUser(), SearchField.eq("active", true));
					}
					else
						app = appDatabase.allPersonalObjects(MobileApp.class, getCurrentUser()).iterator().next();
					break;
				}
				log.info("Waiting for authorization user {} {}@{}", token.getOwner().getUsername(), username, fingerprint);
				// Waits up to two minutes for the app's answer. A refusal ends with 403 and a
				// timeout ends with 504, and neither case issues a certificate.
				try {
					if(!firebaseService.waitForAuthorization(app, 
							policy.getBiometricPolicy(), 
							Duration.ofMinutes(2))) {
						log.info("Push notificaiton DENIED user {} {}@{}", token.getOwner().getUsername(), username, fingerprint);
						response.sendError(HttpStatus.FORBIDDEN.value());
						return "";
					}
					log.info("Push notificaiton AUTHORIZED user {} {}@{}", token.getOwner().getUsername(), username, fingerprint);
				}
				catch(TimeoutException te) {
					response.sendError(HttpStatus.GATEWAY_TIMEOUT.value());
					return "";
				}
			}
			
			var ca = certDatabase.get(CertificateAuthority.class, SearchField.eq("algorithm", algorithm.name()));
			
			log.info("Decoding " + publicKey);
			SshPublicKey key = SshKeyUtils.getPublicKey(publicKey);
			// The same serial is written into both the certificate's serial field and its key id.
			long serial = AutoSequence.nextSequence("user_certificates_serial");
			String keyId = String.format("%s|S:%d|P:%s", 
					StringUtils.defaultIfBlank(getCurrentUser().getEmail(), getCurrentUser().getUsername()), serial,
					policy.getName());
			
			int validity = 5;
			var tz = TimeZone.getTimeZone("UTC");
			var cob = new CriticalOption.Builder();
			// The forced command and source-address limits are critical options, added only when
			// the policy sets them; with no source constraints the certificate carries no address
			// limit.
			if(StringUtils.isNotBlank(policy.getForceCommand())) {
				cob.forceCommand(policy.getForceCommand());
			}
			if(!policy.getSourceIPConstraints().isEmpty()) {
				cob.sourceAddress(policy.getSourceIPConstraints().toArray(String[]::new));
			}
			
			// Each permit extension is added only when its policy flag is true. Under OpenSSH
			// certificate rules, a capability whose extension is absent is not granted.
			var eob = new CertificateExtension.Builder();
			if(policy.getPermitAgentForwarding()) {
				eob.knownExtension(NamedCertificateExtension.PERMIT_AGENT_FORWARDING);
			}
			if(policy.getPermitForwarding()) {
				eob.knownExtension(NamedCertificateExtension.PERMIT_PORT_FORWARDING);
			}
			if(policy.getPermitPty()) {
				eob.knownExtension(NamedCertificateExtension.PERMIT_PTY);
			}
			if(policy.getPermitUserRc()) {
				eob.knownExtension(NamedCertificateExtension.PERMIT_USER_RC);
			}
			if(policy.getPermitX11()) {
				eob.knownExtension(NamedCertificateExtension.PERMIT_X11_FORWARDING);
			}
			
			
			
			
			OpenSshCertificate cert;
			// The only principal is the requested login name, so the certificate is accepted only
			// for that account.
			cert = SshCertificateAuthority.generateCertificate(key, // public key
						serial, // serial number
						1, // certificate type
						keyId, // key id
						Arrays.asList(username), // principals
							validity, // validity
							12, // validity unit (minutes)
							tz, // timezone
							cob.build(), // Critical options
							eob.build(), // extensions
							getCAKey(ca)); // CA key
			
			log.info("Issuing certificate user {} {}@{}", token.getOwner().getUsername(), username, fingerprint);
			
			// Logged only after a certificate has been built, so requests that fail or are denied
			// earlier leave no usage record.
			usageService.log(1L, USAGE_ISSUED_CERT, token.getUuid(), token.getOwner().getUuid(), server.getUuid());
			
			return SshKeyUtils.getFormattedKey(cert, "SSH Teams Ephemeral Certificate");
		});
		
	}

	/**
	 * Decrypts the CA's stored passphrase and uses it to load the CA key pair. A wrong passphrase
	 * surfaces as InvalidPassphraseException.
	 */
	private SshKeyPair getCAKey(CertificateAuthority ca) throws IOException, InvalidPassphraseException {
		return SshKeyUtils.getPrivateKey(ca.getPrivateKey(), encryptionService.decrypt(ca.getPrivateKeyPassphrase()));
	}
}
