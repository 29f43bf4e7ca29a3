/*
 * Serves the HTTP endpoints that computers call, each running in a system authenticated context.
 * Registration checks the client's registration key against the singleton configuration and
 * creates or updates the Computer record. It returns the record with an Ed25519 signature over its
 * details. The user endpoints and the password change endpoint first call the inherited
 * verifyRequest. The user endpoints use the computer it returns to list only users assigned to
 * that computer, each with locally generated policies. Errors inside the user endpoints come back
 * as unsuccessful lists rather than HTTP errors.
 */
package com.elvevik.plugins.winlogin.computers;

import com.elvevik.api.db.SingletonObjectDatabase;
import com.elvevik.api.entity.ObjectNotFoundException;
import com.elvevik.api.json.RequestStatus;
import com.elvevik.api.json.RequestStatusImpl;
import com.elvevik.api.json.ResourceList;
import com.elvevik.api.permissions.AccessDeniedException;
import com.elvevik.api.permissions.AuthenticatedContext;
import com.elvevik.api.servlet.PluginController;
import com.elvevik.api.session.SessionTimeoutException;
import com.elvevik.api.session.UnauthorizedException;
import com.elvevik.api.user.PasswordChangeSupport;
import com.elvevik.api.user.User;
import com.elvevik.api.user.UserService;
import com.elvevik.plugins.winlogin.credsprovider.CredentialProviderService;
import com.sshtools.common.util.ByteArrayWriter;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Objects;

import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters;
import org.bouncycastle.crypto.signers.Ed25519Signer;
import org.bouncycastle.util.encoders.Hex;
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
public class ComputerController extends ComputerVerificationController implements PluginController {

	private static final Logger log = LoggerFactory.getLogger(ComputerController.class);
	
	/**
	 * Holds the registration key pair and the enforcement flag. getObject is called on each use
	 * and the result is not cached in this class.
	 */
	@Autowired
	private SingletonObjectDatabase<ComputerConfiguration> windowsConfig;
	
	@Autowired
	private ComputerService repo;
	
	@Autowired
	private UserService userService;
	
	@Autowired
	private CredentialProviderService credentialService;
	
	@RequestMapping(value = "/app/api/computers/register", method = RequestMethod.POST,produces = "application/json")
	@ResponseBody
	@ResponseStatus(HttpStatus.OK)
	@AuthenticatedContext(system = true)
	public ComputerStatus register(
			HttpServletRequest request, 
			HttpServletResponse response, 
			@RequestParam String name,
			@RequestParam String publicKey,
			@RequestParam(required = false) String registrationKey,
			@RequestParam(required = false) Long id) 
					throws AccessDeniedException, UnauthorizedException, SessionTimeoutException, IOException {

		var encodedPrivateKey = windowsConfig.getObject(ComputerConfiguration.class).getComputerRegistrationPrivateKey();
		var encodedPublicKey = windowsConfig.getObject(ComputerConfiguration.class).getComputerRegistrationPublicKey();
		
		// With enforcement off, a client may omit the key, but only to create a new record; the
		// lookups below demand it for existing ones.
		if(Objects.isNull(registrationKey) && windowsConfig.getObject(ComputerConfiguration.class).isEnforceComputerSecurity()) {
			log.warn("Client did not provide a registration key");
			throw new UnauthorizedException("Missing registration key");
		}
		
		// A supplied key must equal the configured public key, ignoring letter case.
		if(Objects.nonNull(registrationKey) && !registrationKey.equalsIgnoreCase(encodedPublicKey)) {
			log.warn("Client using incorrect registration key [{}]", registrationKey);
			throw new UnauthorizedException("Invalid registration key");
		}
		
		// The stored key is hex. Offset 0 means the Ed25519 key is read from the first decoded
		// byte.
		var privateKey = Hex.decode(encodedPrivateKey);
		var key = new Ed25519PrivateKeyParameters(privateKey, 0);
		var signer = new Ed25519Signer();
		// Passing true puts the signer into signing mode.
		signer.init(true, key);
		
		Computer computer;
		// Lookup by id wins over name. A lookup miss falls through to a fresh Computer, so an
		// unknown id or name registers a new machine.
		if(Objects.nonNull(id)) {
			try {
				computer = repo.getComputerById(id);
				// Reusing an existing record needs the key even with enforcement off, so a keyless
				// client cannot replace an existing computer's public key.
				if(Objects.isNull(registrationKey)) {
					throw new UnauthorizedException("Missing registration key");
				}
			} catch (ObjectNotFoundException e) {
				computer = new Computer();
			}
		} else {
			try {
				computer = repo.getComputerByName(name);
				if(Objects.isNull(registrationKey)) {
					throw new UnauthorizedException("Missing registration key");
				}
			} catch (ObjectNotFoundException e) {
				computer = new Computer();
			}
		}
		
		// Name and key always overwrite the stored values. A match by id can therefore rename the
		// computer.
		computer.setName(name);
		computer.setPublicKey(publicKey);
		
			
		// The record is saved before signing so the signature covers the stored computer id.
		// writeUINT64 below unboxes that id, so it must be set by then.
		repo.saveOrUpdate(computer);
		
		// Sign the registration details so the client can verify them
		try(var baw = new ByteArrayWriter()) {
			// This order is the layout the client must rebuild to check the signature: computer
			// name, computer public key, registration public key, then the id as an unsigned
			// 64-bit value.
			baw.writeString(name);
			baw.writeString(publicKey);
			baw.writeString(encodedPublicKey);
			baw.writeUINT64(computer.getComputerId());
			
			if(log.isInfoEnabled()) {
				log.info(name);
				log.info(publicKey);
				log.info("{}", computer.getComputerId());
			}
			
			var payload = baw.toByteArray();
			
			signer.update(payload, 0, payload.length);
			// The raw Ed25519 signature, Base64-encoded for the JSON reply.
			var signature = Base64.getEncoder().encodeToString(signer.generateSignature());
			
			return new ComputerStatus(computer, signature);
		}
	}	

	@RequestMapping(value = "/app/api/computers/users", method = RequestMethod.GET, produces = "application/json")
	@ResponseBody
	@ResponseStatus(HttpStatus.OK)
	@AuthenticatedContext(system = true)
	public ResourceList<UserInfo> enumerateUsers(
			HttpServletRequest request, 
			HttpServletResponse response) 
					throws AccessDeniedException, UnauthorizedException, SessionTimeoutException, IOException {

		// Runs before the try, so a verification failure propagates as an exception instead of
		// becoming an unsuccessful list.
		var computer = verifyRequest(request, response);
		
		try {
			
			
			var results = new ArrayList<UserInfo>();
			
			// Only users assigned to this computer are listed. If none are assigned, the list is
			// empty but successful.
			for(var user : computer.getUsers()) {
				results.add(UserInfo.from(user, credentialService.generateLocalPolicies(user)));
			}
			
			return new ResourceList<UserInfo>(results);
		} catch(Throwable e) {
			return new ResourceList<UserInfo>(false, e.getMessage());
		}
		
	}
	
	@RequestMapping(value = "/app/api/computers/user/{username}", method = RequestMethod.GET, produces = "application/json")
	@ResponseBody
	@ResponseStatus(HttpStatus.OK)
	@AuthenticatedContext(system = true)
	public ResourceList<UserInfo> enumerateUser(
			HttpServletRequest request, 
			HttpServletResponse response,
			@PathVariable String username) 
					throws AccessDeniedException, UnauthorizedException, SessionTimeoutException, IOException {

		var computer = verifyRequest(request, response);
		
		try {
			var user = userService.getUser(username);
			// A user who exists but is not assigned to this computer gets an unsuccessful list
			// with the message "Unassigned".
			if(computer.getUsers().contains(user)) {
				return new ResourceList<UserInfo>(
						Arrays.asList(
								UserInfo.from(user, credentialService.generateLocalPolicies(user))
						)
				);
			} else {
				return new ResourceList<UserInfo>(false, "Unassigned");
			}
		} catch(Throwable e) {
			return new ResourceList<UserInfo>(false, e.getMessage());
		}
		
	}
	
	@RequestMapping(value = "/rpc/externalPasswordChange", method = { RequestMethod.GET, RequestMethod.POST })
	@ResponseBody
	@AuthenticatedContext(system  = true)
	@ResponseStatus(code = HttpStatus.OK)
	public RequestStatus remotePasswordChange(
			HttpServletRequest request, 
			HttpServletResponse response,
			@RequestParam String secret,
			@RequestParam boolean commit,
			@RequestParam String username,
			@RequestParam String password,
			@RequestParam boolean administrative) throws AccessDeniedException, UnauthorizedException, SessionTimeoutException, IOException {
		
		log.info("External password change request for {} commit={}", username, commit);
		
		// The computer must sign the request with its own key, as for the other computer endpoints.
		verifyRequest(request, response);
		
		var cfg = windowsConfig.getObject(ComputerConfiguration.class);
		// Checked after the request signature: the secret must equal the registration public key
		// exactly, with case significant, unlike at registration.
		if(!secret.equals(cfg.getComputerRegistrationPublicKey())) {
			log.info("Incorrect secret provided for {}", username);
			return new RequestStatusImpl(false, "Forbidden");
		}
		
		try {
			User user = userService.getUser(username);
			// Only users that support password change can be handled; others get a 401 through
			// sendError and an unsuccessful status.
			if(user instanceof PasswordChangeSupport) {
				if(commit) {
					userService.setPassword(user, password.toCharArray(), false);
				} else {
					// Validation only; if the rules check throws, the generic catch below reports
					// "Internal server error".
					userService.assertPasswordRules(user, password.toCharArray(), administrative);					
				}
				response.setStatus(HttpStatus.OK.value());
				log.info("Password change succeeded for {}", username);
			} else {
				response.sendError(HttpStatus.UNAUTHORIZED.value());
				log.info("Cannot change password for {}", username);
				return new RequestStatusImpl(false, "Unauthorized");
			}
			return new RequestStatusImpl(true);
		} catch(ObjectNotFoundException e) {
			log.warn("Cannot find user for {}", username);
			return new RequestStatusImpl(false, "Not Found");
		} catch(Throwable e) {
			log.error("Password change error for {}", username, e);
			return new RequestStatusImpl(false, "Internal server error");
		}
	}
}
