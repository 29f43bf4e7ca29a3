/*
 * Enrolls and approves mobile devices for a user. A signed-in user fetches a QR image holding the
 * base URL, a random enrollment token, an expiry five minutes ahead and the tenant name, and the
 * token is mapped to the user's id in a five-minute cache. The device posts that token with its
 * hex public key to register. Register parks the unsaved app in a pending cache keyed by that key
 * and waits on firebaseService.waitForAuthorization. The device answers through authorize, which
 * checks a nonce and an Ed25519 signature before saving the app, or through deny. Revoke deletes a
 * stored app after a signed request, and activate picks which of a user's apps is active.
 */
package com.elvevik.plugins.sshteam.apps;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.elvevik.api.app.J;
import com.elvevik.api.cache.CacheService;
import com.elvevik.api.db.PersonalObjectDatabase;
import com.elvevik.api.db.SearchField;
import com.elvevik.api.db.SingletonObjectDatabase;
import com.elvevik.api.entity.ObjectNotFoundException;
import com.elvevik.api.permissions.AuthenticatedContext;
import com.elvevik.api.permissions.AuthenticatedController;
import com.elvevik.api.servlet.Request;
import com.elvevik.api.session.UnauthorizedException;
import com.elvevik.api.ui.Feedback;
import com.elvevik.api.user.User;
import com.elvevik.api.user.UserService;
import com.elvevik.plugins.sshteam.policy.SSHTeamsAuthenticationConfiguration;
import com.elvevik.utils.Utils;

import io.nayuki.qrcodegen.QrCode;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.TimeoutException;

import javax.imageio.ImageIO;

import org.apache.commons.lang3.StringUtils;
import org.pf4j.Extension;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@Extension
public class MobileAppController extends AuthenticatedController {

	static Logger log = LoggerFactory.getLogger(MobileAppController.class);
	
	@Autowired
	private FirebaseService firebaseService;
	
	@Autowired
	private PersonalObjectDatabase<MobileApp> appDatabase;
	
	@Autowired
	private SingletonObjectDatabase<SSHTeamsAuthenticationConfiguration> config;
	
	/**
	 * Map from enrollment token to user UUID. startEnrollment writes it and register reads it. Its
	 * five-minute duration matches the expiry placed in the QR payload.
	 */
	private Map<String, String> getTokenCache() {
		return J.b(CacheService.class).getCacheOrCreate("sshteam_mobile_enrollment", 
				String.class, String.class, Duration.ofMinutes(5).toMillis());
	}
	
	/**
	 * Apps that have registered but are not yet stored, keyed by hex public key. This lets
	 * authorize and deny find a device before it is saved; it uses the same five-minute duration.
	 */
	private Map<String, MobileApp> getPendingAppCache() {
		return J.b(CacheService.class).getCacheOrCreate("sshteam_mobile_pending_apps", 
				String.class, MobileApp.class, Duration.ofMinutes(5).toMillis());
	}
	
	/**
	 * Each call issues a fresh random token bound to the current user's UUID, and earlier tokens
	 * stay in the cache until their entries lapse. The expiry is given in epoch seconds.
	 */
	@RequestMapping(path = "/ssh/mobile/qr", produces = MediaType.IMAGE_PNG_VALUE, method = RequestMethod.GET)
	@AuthenticatedContext(user = true)
	@ResponseBody
	public byte[] startEnrollment() throws IOException {
		
		String token = UUID.randomUUID().toString();
		var userId = getCurrentUser().getUuid();
		getTokenCache().put(token, userId);
		
		return writeAsQRCode(new EnrollmentInfo(Utils.getBaseURL(Request.get().getRequestURL().toString()), 
				token,
				Instant.now().plus(5, ChronoUnit.MINUTES).getEpochSecond(),
				getCurrentTenant().getName()));

	}
	
	/**
	 * Makes the given app the user's active one. An app that has no owner or belongs to someone
	 * else is answered as not found rather than forbidden.
	 */
	@RequestMapping(path = "/ssh/mobile/activate/{uuid}", method = RequestMethod.GET)
	@AuthenticatedContext(user = true)
	public void activate(@PathVariable String uuid) throws IOException {
		
		MobileApp target = appDatabase.getObjectByUUID(MobileApp.class, uuid);
		if(target.getOwner() == null 
				|| !Objects.equals(target.getOwner().getUuid(), getCurrentUser().getUuid())) {
			throw new ObjectNotFoundException("UUID not found");
		}
		
		// The user's current active app, if any, is switched off first so the new one does not sit
		// beside it. When the user has no active app, ObjectNotFoundException is raised and
		// ignored.
		try {
			
			MobileApp app = appDatabase.getPersonalObject(MobileApp.class, getCurrentUser(), 
					SearchField.eq("active", true));
			app.setActive(false);
			appDatabase.saveOrUpdate(app);
			
		} catch(ObjectNotFoundException e) {}
		
		// Reloaded by UUID instead of reusing target, so that if target was the active app it is
		// read after the deactivation was saved.
		MobileApp app = appDatabase.getObjectByUUID(MobileApp.class, uuid);
		app.setActive(true);
		appDatabase.saveOrUpdate(app);
		Feedback.success("mobileApps", "activated.text", app.getPlatform(), app.getName());
	}

	/**
	 * Serializes info to JSON, Base64-encodes the UTF-8 bytes and encodes that text as a medium
	 * error-correction QR code. It then renders the code as a PNG at four pixels per module with a
	 * ten-module border.
	 */
	private byte[] writeAsQRCode(EnrollmentInfo info) throws IOException {

		new ObjectMapper().writeValueAsString(info);
		var qrcode = Base64.getEncoder().encodeToString(new ObjectMapper().writeValueAsString(info).getBytes("UTF-8"));
		var qr = QrCode.encodeText(qrcode, QrCode.Ecc.MEDIUM);
		var img = toImage(qr, 4, 10);
		var qrbytes = new ByteArrayOutputStream();
		ImageIO.write(img, "png", qrbytes);
		return qrbytes.toByteArray();
	}
	
	/**
	 * Called by the device after it scans the code. An unknown or expired token gives 404;
	 * otherwise the call waits up to five minutes for a decision under the configured registration
	 * policy. On approval the app is marked active only when the user has no active app yet. A
	 * refusal gives 401 and a timeout gives 504.
	 */
	@PostMapping("/ssh/mobile/register")
	@AuthenticatedContext(system = true)
	public void register(HttpServletRequest request, HttpServletResponse response, @RequestBody MobileRegistrationRequest registration) throws IOException {
		
		var userUUID = getTokenCache().get(registration.enrollmentToken());
		
		try {
			
			if(StringUtils.isBlank(userUUID)) {
				throw new ObjectNotFoundException("UUID not found");
			}
			
			var user = J.b(UserService.class).getUserByUUID(userUUID);

			var app = new MobileApp();
			app.setOwner(user);
			app.setName(registration.deviceName());
			app.setPlatform(registration.platform());
			app.setPublicKey(registration.publicKey());
			app.setPushToken(registration.pushToken());
			
			// Keyed by public key because the later authorize and deny bodies carry only the key,
			// not the app.
			getPendingAppCache().put(registration.publicKey(), app);
			
			if(firebaseService.waitForAuthorization(app, config.getObject(
					SSHTeamsAuthenticationConfiguration.class).getAppRegistrationPolicy(), Duration.ofMinutes(5))) {
			
				if(appDatabase.getPersonalObjectCount(MobileApp.class, user, SearchField.eq("active", true))==0) {
					app.setActive(true);
					appDatabase.saveOrUpdate(app);
				}
			} else {
				response.sendError(401);
			}
			
		} catch(ObjectNotFoundException e) {
			response.sendError(404);
		} catch (TimeoutException e) {
			response.sendError(HttpStatus.GATEWAY_TIMEOUT.value());
		}

	}
	
	/**
	 * The device's answer to an authorization request. The app is looked up first among stored
	 * apps by public key and then in the pending cache, and finding it in neither gives 404.
	 */
	@PostMapping("/ssh/mobile/authorize")
	@AuthenticatedContext(system = true)
	public void authorize(HttpServletRequest request, HttpServletResponse response, @RequestBody MobileAuthorizeRequest authReq) throws IOException {

		try {
			
			MobileApp app;
			try {
				app = appDatabase.getObject(MobileApp.class, SearchField.eq("publicKey", authReq.publicKey()));
			} catch(ObjectNotFoundException e) {
				app = getPendingAppCache().get(authReq.publicKey());
				if(app == null) {
					response.sendError(404);
					return;
				}
			}
						
			log.info("Performing authorization for user {} on {} device {} request={}", 
					app.getOwner().getUsername(), 
					app.getPlatform(), 
					app.getName(),
					authReq.requestId());
			
			// The nonce must equal the one held for this request id. A blank or different nonce
			// gives 401 before any signature work.
			var requestNonce = firebaseService.getRequestNonce(authReq.requestId());
			if(StringUtils.isBlank(requestNonce) || !requestNonce.equals(authReq.nonce())) {
				response.sendError(401, "Invalid Nonce");
			} else {
				try {
					
					// The signed message is the nonce followed by the request id, so nonce "abc"
					// with id "42" signs "abc42". On success a pending app is stored and dropped
					// from the cache, and then the authorization is reported.
					if(verifyEd25519(authReq.publicKey(), authReq.signature(), authReq.nonce() + authReq.requestId())) {
						
						appDatabase.saveOrUpdate(app);
						getPendingAppCache().remove(authReq.publicKey());
						
						firebaseService.notifyAuthorized(authReq.requestId());
						response.setStatus(200);
					} else {
						response.sendError(401, "Invalid Signature");
					}
				} catch(UnauthorizedException e) {

				} catch(Exception e) {
					// Malformed hex or key errors thrown by verifyEd25519 end here as 500.
					response.sendError(500, "Verification Error: " + e.getMessage());
				}
			}
			
		} catch(ObjectNotFoundException e) {
			response.sendError(404);
		}
	}
	
	/**
	 * Looks up the app the same way authorize does, answering 404 when neither store has it, and
	 * then cancels the authorization for the given request id.
	 */
	@PostMapping("/ssh/mobile/deny")
	@AuthenticatedContext(system = true)
	public void authorize(HttpServletRequest request, HttpServletResponse response, @RequestBody MobileDenyRequest authReq) throws IOException {

		MobileApp app;
		try {
			app = appDatabase.getObject(MobileApp.class, SearchField.eq("publicKey", authReq.publicKey()));
		} catch(ObjectNotFoundException e) {
			app = getPendingAppCache().get(authReq.publicKey());
			if(app == null) {
				response.sendError(404);
				return;
			}
		}
		
		firebaseService.cancelAuthorization(authReq.requestId());

		
	}
	
	/**
	 * Only stored apps can be revoked; a pending one gives 404. The device signs "revoke-"
	 * followed by its hex key, so key "ab12" signs "revoke-ab12", and the app is deleted when that
	 * signature verifies.
	 */
	@PostMapping("/ssh/mobile/revoke")
	@AuthenticatedContext(system = true)
	public void revoke(HttpServletRequest request, HttpServletResponse response, 
			@RequestBody MobileRevokeRequest authReq) throws IOException {

		try {
			
			MobileApp app;
			try {
				app = appDatabase.getObject(MobileApp.class, SearchField.eq("publicKey", authReq.publicKey()));
			} catch(ObjectNotFoundException e) {
				response.sendError(404);
				return;
			}
						
			try {
	
				
				if(verifyEd25519(authReq.publicKey(), authReq.signature(), "revoke-" + authReq.publicKey())) {
					
					appDatabase.deletePersonalObject(app);
					
					response.setStatus(200);
				} else {
					response.sendError(401, "Invalid Signature");
				}
			} catch(UnauthorizedException e) {
				response.sendError(401, "Invalid Request: " + e.getMessage());
			} catch(Exception e) {
				response.sendError(500, "Verification Error: " + e.getMessage());
			}
			
		} catch(ObjectNotFoundException e) {
			response.sendError(404);
		}
	}


	/**
	 * Decodes the hex key and signature, wraps the raw key as X.509 so the JDK EdDSA key factory
	 * accepts it, and checks the signature over the message's UTF-8 bytes. A signature that does
	 * not match returns false, while malformed hex throws.
	 */
	private boolean verifyEd25519(String publicKeyHex, String signatureHex, String message) throws Exception {

	    byte[] rawPublicKey = HexFormat.of().parseHex(publicKeyHex);
	    byte[] signatureBytes = HexFormat.of().parseHex(signatureHex);
	    byte[] data = message.getBytes(StandardCharsets.UTF_8);

	    // Wrap raw key into X.509 SubjectPublicKeyInfo format for Java
	    byte[] x509Encoded = wrapRawEd25519Key(rawPublicKey);

	    KeyFactory keyFactory = KeyFactory.getInstance("EdDSA");
	    PublicKey publicKey = keyFactory.generatePublic(new X509EncodedKeySpec(x509Encoded));

	    Signature signature = Signature.getInstance("Ed25519");
	    signature.initVerify(publicKey);
	    signature.update(data);

	    return signature.verify(signatureBytes);
	}

	// Wrap raw 32-byte Ed25519 public key into X.509 structure
	private byte[] wrapRawEd25519Key(byte[] rawKey) {
	    byte[] prefix = HexFormat.of().parseHex("302a300506032b6570032100"); // X.509 header for Ed25519
	    // The result is the prefix followed by the raw key, giving prefix.length plus 32 bytes for
	    // a standard key.
	    byte[] full = new byte[prefix.length + rawKey.length];
	    System.arraycopy(prefix, 0, full, 0, prefix.length);
	    System.arraycopy(rawKey, 0, full, prefix.length, rawKey.length);
	    return full;
	}

	
	/**
	 * Draws dark modules in black on a white background.
	 */
	private static BufferedImage toImage(QrCode qr, int scale, int border) {
		return toImage(qr, scale, border, 0xFFFFFF, 0x000000);
	}
	
	/**
	 * Each pixel maps back to a module by dividing its coordinate by scale and subtracting border.
	 * Border pixels land outside the symbol, where getModule returns false, so the margin is drawn
	 * light.
	 */
	private static BufferedImage toImage(QrCode qr, int scale, int border, int lightColor, int darkColor) {
		Objects.requireNonNull(qr);
		if (scale <= 0 || border < 0)
			throw new IllegalArgumentException("Value out of range");
		// Guards against int overflow of (size + 2 * border) * scale, with the sum computed in
		// long. For example, a 25-module code with scale 4 and border 10 gives an image (25 + 20)
		// * 4 = 180 pixels square.
		if (border > Integer.MAX_VALUE / 2 || qr.size + border * 2L > Integer.MAX_VALUE / scale)
			throw new IllegalArgumentException("Scale or border too large");
		
		BufferedImage result = new BufferedImage((qr.size + border * 2) * scale,
				(qr.size + border * 2) * scale, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < result.getHeight(); y++) {
			for (int x = 0; x < result.getWidth(); x++) {
				boolean color = qr.getModule(x / scale - border, y / scale - border);
				result.setRGB(x, y, color ? darkColor : lightColor);
			}
		}
		return result;
	}
	
}
