/*
 * Sends a push request to a user's mobile app through Firebase Cloud Messaging and tracks the
 * answer in two named caches keyed by a random request id. One cache holds the nonce sent with the
 * message and the other holds the AuthorizationState. startAuthorization seeds both, and the app's
 * reply reaches notifyAuthorized or cancelAuthorization. waitForAuthorization polls the state
 * cache until the state leaves WAITING or the deadline passes.
 */
package com.elvevik.plugins.sshteam.apps;

import com.google.auth.oauth2.GoogleCredentials;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingException;
import com.google.firebase.messaging.Message;
import com.google.firebase.messaging.Notification;
import com.elvevik.api.app.J;
import com.elvevik.api.cache.CacheService;
import com.elvevik.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import java.time.Instant;
import java.util.Map;
import java.util.concurrent.TimeoutException;

import org.jgroups.util.UUID;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class FirebaseServiceImpl implements FirebaseService {

	/**
	 * The logger is named after the FirebaseService interface, so its entries appear under that
	 * name.
	 */
	private static Logger log = LoggerFactory.getLogger(FirebaseService.class);

	/**
	 * Shared by all instances, and each initFirebase call replaces it. FirebaseApp.initializeApp
	 * rejects a second default app, so initialisation succeeds only once per process.
	 */
	private static FirebaseOptions options;

	public static void initFirebase(String resourcePath) throws IOException {
		// Reads service-account credentials from a classpath resource; the try-with-resources
		// closes the stream once the app is initialised.
		try (InputStream in = FirebaseServiceImpl.class.getClassLoader().getResourceAsStream(resourcePath)) {
			options = FirebaseOptions.builder()
					.setCredentials(GoogleCredentials.fromStream(in))
					.build();
			FirebaseApp.initializeApp(options);
		}
	}
	
	/**
	 * Works like the resource variant, but the caller supplies the stream and keeps ownership of
	 * it, since it is not closed here.
	 */
	public static void initFirebase(InputStream in) throws IOException {
		options = FirebaseOptions.builder()
				.setCredentials(GoogleCredentials.fromStream(in))
				.build();
		FirebaseApp.initializeApp(options);
	}
	
	/**
	 * Construction initialises Firebase from a bundled classpath resource, so an IOException while
	 * reading credentials aborts creating the bean.
	 */
	public FirebaseServiceImpl() throws IOException {
		initFirebase("ssh-teams-d787aa9cbd40.json");
	}
	

	@Override
	public String startAuthorization(MobileApp app, BiometricPolicy bio) {
		// The random id keys both caches and travels to the device so its reply can name the
		// request.
		String requestId = UUID.randomUUID().toString();
		String nonce = Utils.generateRandomAlphaNumericString(64);
		
		log.info("Sending firebase message. id={}", requestId);
		
		Message message = Message.builder()
				.setToken(app.getPushToken())
				.setNotification(Notification.builder()
						.setTitle("SSH Authentication Request")
						.setBody("Tap to approve or deny access")
						.build())
				.putData("requestId", requestId)
				.putData("nonce", nonce)
				.putData("biometricPolicy", bio.name())
				.putData("targetPublicKey", app.getPublicKey())
				.putData("type", "AUTH_REQUEST")
				.build();

		try {
			// Send the message to the app's device, synchronously.
			String response = FirebaseMessaging.getInstance().send(message);
			// The caches are written only after send returns, so a failed send leaves no nonce or
			// WAITING entry behind.
			getNonceCache().put(requestId, nonce);
			getRequestCache().put(requestId, AuthorizationState.WAITING);
			
			log.info("Successfully sent message: " + response);
			
			return requestId;
		} catch (FirebaseMessagingException e) {
			log.error("Error sending FCM message", e);
			// Messaging failures are rethrown unchecked, so callers of startAuthorization and
			// waitForAuthorization see an IllegalStateException.
			throw new IllegalStateException(e.getMessage(), e);
		} 
	}

	@Override
	public boolean waitForAuthorization(MobileApp app, BiometricPolicy bio, Duration timeout)
			throws TimeoutException {

		String requestId = startAuthorization(app, bio);
		// The deadline is fixed after the synchronous send returns, so send time does not count
		// against the timeout.
		var threshold = Instant.now().plus(timeout);

		// The loop sleeps before its first check, so even a zero timeout waits one second and
		// polls once. A 5 second timeout polls about five times and then throws TimeoutException.
		do {
			try {
				Thread.sleep(1000L);
			} catch (InterruptedException ie) {
				// Restores the interrupt flag for the caller and reports the request as not
				// authorized.
				Thread.currentThread().interrupt();
				return false;
			}
			log.info("REMOVEME: Waiting for authoriation for {}", requestId);
			var s = getRequestCache().get(requestId);
			// Anything other than WAITING ends the wait. AUTHORIZED gives true, while DENIED or a
			// missing entry (null) gives false.
			if(s!=AuthorizationState.WAITING) {
				return s == AuthorizationState.AUTHORIZED;
			}
		} while (!Instant.now().isAfter(threshold));

		throw new TimeoutException("Timed out waiting for authorization");

	}

	@Override
	public String getRequestNonce(String requestId) {
		// Returns null for an id that was never started or is no longer in the cache.
		return getNonceCache().get(requestId);
	}

	/**
	 * Caches are looked up by name on each call rather than held in fields; this one maps request
	 * id to nonce.
	 */
	private Map<String, String> getNonceCache() {
		return J.b(CacheService.class).getCacheOrCreate("sshteam-mobile-authorizations", String.class, String.class);
	}
	
	/**
	 * Maps request id to AuthorizationState and is read by the polling thread while the reply
	 * handlers write it.
	 */
	private Map<String, AuthorizationState> getRequestCache() {
		return J.b(CacheService.class).getCacheOrCreate("sshteam-mobile-requests", String.class, AuthorizationState.class);
	}

	@Override
	public void notifyAuthorized(String requestId) {
		log.info("REMOVEME: Received for authoriation for {}", requestId);
		// Overwrites the state without checking that the id exists, so an unknown id gets a new
		// AUTHORIZED entry.
		getRequestCache().put(requestId, AuthorizationState.AUTHORIZED);
	}

	@Override
	public void cancelAuthorization(String requestId) {
		log.info("REMOVEME: Received for deny authoriaztion for {}", requestId);
		// Sets DENIED, which makes waitForAuthorization return false on its next poll.
		getRequestCache().put(requestId, AuthorizationState.DENIED);
	}

}
