/*
 * Authenticates requests from registered computers and signs a reply that lets them check the
 * server. verifyRequest, for use by subclasses, decodes the base64 X-Computer-Authorization header
 * into a nonce, a computer id and a signature. It looks the computer up through ComputerService
 * and checks the signature with that computer's stored Ed25519 public key. It then signs a reply
 * over the same nonce and id with the tenant's registration private key and returns it in the same
 * response header.
 */
package com.elvevik.plugins.winlogin.computers;

import com.elvevik.api.db.SingletonObjectDatabase;
import com.elvevik.api.permissions.AuthenticatedController;
import com.elvevik.api.session.UnauthorizedException;
import com.sshtools.common.util.ByteArrayReader;
import com.sshtools.common.util.ByteArrayWriter;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Base64;
import java.util.Objects;

import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters;
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters;
import org.bouncycastle.crypto.signers.Ed25519Signer;
import org.bouncycastle.util.encoders.Hex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class ComputerVerificationController extends AuthenticatedController {

	private static final Logger log = LoggerFactory.getLogger(ComputerVerificationController.class);
	
	@Autowired
	private ComputerService computerService;
	
	@Autowired
	private SingletonObjectDatabase<ComputerConfiguration> windowsConfig;
	
	protected Computer verifyRequest(HttpServletRequest req, HttpServletResponse resp) throws UnauthorizedException, IOException {
		
		var started = System.currentTimeMillis();
		
		try {
			var cfg = windowsConfig.getObject(ComputerConfiguration.class); 
			
			var authorizationHeader = req.getHeader("X-Computer-Authorization");
			
			if(Objects.isNull(authorizationHeader)) {
				if(log.isWarnEnabled()) {
					log.warn("Computer did not send a X-Computer-Authorization header and enforce API security is enabled!");
				}
				throw new UnauthorizedException();
			}
				
			// The header holds, in SSH binary encoding, a length-prefixed nonce, an unsigned
			// 64-bit computer id and a length-prefixed signature; a short or malformed header
			// makes these reads fail.
			try(var reader = new ByteArrayReader(Base64.getDecoder().decode(authorizationHeader))) {
				var nonce = reader.readBinaryString();
				var computerId = reader.readUINT64().longValue();
				var signature = reader.readBinaryString();
	
				var registered = computerService.getComputerById(computerId);
				if(Objects.isNull(registered)) {
					if(log.isWarnEnabled()) {
						log.warn("There is no computer registered with the id {}",computerId);
					}
					throw new UnauthorizedException("Invalid credentials");
				}
				
				try(var writer = new ByteArrayWriter()) {
					// The signed payload binds the request to this server's registration public
					// key (as its hex string), the nonce and the id, so a signature made for
					// another server or another id does not verify.
					writer.writeString(cfg.getComputerRegistrationPublicKey());
					writer.writeBinaryString(nonce);
					writer.writeUINT64(computerId);
					
					// Verify the request signature with the computer's public key
					var publicKey = new Ed25519PublicKeyParameters(Hex.decode(registered.getPublicKey()), 0);
					var signer = new Ed25519Signer();
					signer.init(false, publicKey);
					var signedPayload = writer.toByteArray();
					signer.update(signedPayload, 0, signedPayload.length);
					if(!signer.verifySignature(signature)) {
						if(log.isWarnEnabled()) {
							log.warn("Computer with id {} sent an invalid signature",computerId);
						}
						throw new UnauthorizedException("Invalid payload signature");
					}
					
					// Sign the response
					writer.reset();
					writer.writeString(registered.getPublicKey());
					writer.writeBinaryString(nonce);
					writer.writeUINT64(computerId);
					
					signedPayload = writer.toByteArray();
					
					// The stored private key is the hex seed written by
					// ComputerServiceImpl.initializeTenant.
					var privateKey = new Ed25519PrivateKeyParameters(Hex.decode(cfg.getComputerRegistrationPrivateKey()), 0);
					signer = new Ed25519Signer();
					signer.init(true, privateKey);
					signer.update(signedPayload, 0, signedPayload.length);
					resp.setHeader("X-Computer-Authorization", Base64.getEncoder().encodeToString(signer.generateSignature()));
				}
				
				return registered;
			}
		} finally {
			// Runs on success and on every failure, so rejected requests are timed as well.
			var ended = System.currentTimeMillis();
			log.info("Verification of computer took {}ms", ended - started);
		}
		
	}
}
