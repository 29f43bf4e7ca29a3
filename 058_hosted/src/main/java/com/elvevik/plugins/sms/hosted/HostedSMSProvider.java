/*
 * Sends SMS messages and reads the account's SMS credit through a hosted HTTP messaging service,
 * using a singleton HostedSMSConfiguration that holds the service URL, an enabled flag and an
 * Ed25519 private key in URL-safe Base64. Both sendSMS and getSMSAccount build a '|'-joined string
 * with a random nonce, sign it with that key, and POST a form with the signature, nonce, account
 * UUID, product name and current tenant name. Replies are JSON carrying a success flag. sendSMS
 * retries and throws when it cannot send, while getSMSAccount logs any error and returns empty.
 */
package com.elvevik.plugins.sms.hosted;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.elvevik.api.app.PropertyService;
import com.elvevik.api.db.SystemSingletonObjectDatabase;
import com.elvevik.api.product.ProductService;
import com.elvevik.api.tenant.TenantService;
import com.elvevik.plugins.sms.SMSMessagingProvider;
import com.elvevik.utils.FileUtils;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.security.SecureRandom;
import java.time.Duration;
import java.util.Base64;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.bouncycastle.crypto.CryptoException;
import org.bouncycastle.crypto.DataLengthException;
import org.bouncycastle.crypto.Signer;
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters;
import org.bouncycastle.crypto.signers.Ed25519Signer;
import org.pf4j.Extension;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@Extension
public class HostedSMSProvider implements SMSMessagingProvider {

	static Logger log = LoggerFactory.getLogger(HostedSMSProvider.class);
	
	@Autowired
	private SystemSingletonObjectDatabase<HostedSMSConfiguration> hostedConfig;

	@Autowired
	private TenantService tenantService;

	@Autowired
	private PropertyService propertyService;

	@Autowired
	private ProductService productService;
	
	@Override
	public void sendSMS(String number, String message) {

		// Up to five attempts. Each one reads the configuration again and makes a new nonce and
		// signature, so a retry never resends an old signature.
		for(var i = 0 ; i < 5 ; i++) {
			try {
				HostedSMSConfiguration config = hostedConfig.getObject(HostedSMSConfiguration.class);
				
				// Decoded with the URL-safe Base64 alphabet, and used from offset 0 as the raw
				// Ed25519 private key.
				byte[] pk = Base64.getUrlDecoder().decode(config.getPrivateKey());
	
				var nonce = new SecureRandom().nextLong();
				// For example, message "Hi", number "+4712345678" and nonce 42 give
				// "Hi|+4712345678|42". The same three values also go into the form below.
				var data = String.format("%s|%s|%d", message, number, nonce);
				var m = data.getBytes("UTF-8");
	
				// Sign message, number and nonce with the account's Ed25519 key
				Signer signer = new Ed25519Signer();
				signer.init(true, new Ed25519PrivateKeyParameters(pk, 0));
				signer.update(m, 0, m.length);
				var signature = Base64.getUrlEncoder().encodeToString(signer.generateSignature());
				
				String accountUUID = null;
				// Boolean.getBoolean reads a JVM system property. Only "true" (in any case)
				// selects the tenant-level messaging.uuid; otherwise the system-wide one is used,
				// each with a fresh random UUID as its default.
				if(!Boolean.getBoolean("elvevik.useTenantMessagingAccounts")) {
					accountUUID = propertyService.getSystemStringOrSaveDefault("messaging.uuid", UUID.randomUUID().toString());
				} else {
					 accountUUID = propertyService.getStringOrSaveDefault("messaging.uuid", UUID.randomUUID().toString());
				}
	
				var name = tenantService.getCurrentTenant().getName();
				
				// Every value is URL-encoded as UTF-8 so that '&', '=' or '+' in the message or
				// signature cannot break the form body.
				var form = String.format("message=%s&signature=%s&nonce=%s&account=%s&product=%s&name=%s&phoneNumber=%s", 
						URLEncoder.encode(message, "UTF-8"),
						URLEncoder.encode(signature, "UTF-8"), 
						URLEncoder.encode(String.valueOf(nonce), "UTF-8"),
						URLEncoder.encode(accountUUID, "UTF-8"),
						URLEncoder.encode(productService.getProductName(), "UTF-8"),
						URLEncoder.encode(name, "UTF-8"),
						URLEncoder.encode(number, "UTF-8"));
	
				 // The config URL goes through checkEndsWithSlash before "sms" is appended to it.
				 HttpRequest request = HttpRequest.newBuilder(
						 new URI(FileUtils.checkEndsWithSlash(config.getUrl()) + "sms"))
			                .headers("Content-Type", "application/x-www-form-urlencoded")
			                .POST(HttpRequest.BodyPublishers.ofString(form))
			                .build();
	
				 HttpResponse<String> response = HttpClient.newBuilder()
					        .build()
					        .send(request, HttpResponse.BodyHandlers.ofString());
				 
				if (response.statusCode() != 200) {
					log.error("Cloud SMS messaging attempt {} failed with {}", i, response.statusCode());
				} else {
				
					var json = response.body();
					ObjectMapper o = new ObjectMapper();
					JsonNode n = o.readTree(json);
					// If parsing yields no node, the attempt is logged as failed and retried.
					if(Objects.nonNull(n)) {
						// A 200 reply with success false throws with the service's message. That
						// exception is not among the caught types, so it leaves the loop at once
						// without retrying.
						var success = n.get("success").asBoolean();
						if(!success) {
							throw new IllegalStateException(n.get("message").asText());
						}
						return;
					}

					log.error("Cloud SMS messaging attempt {} failed with {}", i, response.statusCode());
				}
			} catch (IOException | DataLengthException | CryptoException | URISyntaxException e1) {
				// Non-200 replies and I/O, signing or URI errors fall through to the ten-second
				// wait and the next attempt.
				log.error("Cloud messaging attempt {} failed to send cloud SMS", i, e1);
			} catch (InterruptedException e1) {
				// Restores the interrupt flag and stops retrying, so the exception after the loop
				// is thrown.
				Thread.currentThread().interrupt();
				break;
			}	
			
			if(i < 5) {
				try {
					// Waits ten seconds after every failed attempt, the fifth included.
					Thread.sleep(Duration.ofSeconds(10).toMillis());
				} catch (InterruptedException e1) {
					Thread.currentThread().interrupt();
					break;
				}	
			}
		}
		
		// Reached after all five attempts ended without a successful reply, or when interrupted.
		throw new IllegalStateException("Despite several retries, the SMS could not be sent via the cloud messaging service!");
	}

	@Override
	public Optional<SMSCredits> getSMSAccount() {

		// Resolved before the try so that the warning in the catch block can name the account. The
		// same property rule applies as in sendSMS.
		String accountUUID = null;
		if(!Boolean.getBoolean("elvevik.useTenantMessagingAccounts")) {
			accountUUID = propertyService.getSystemStringOrSaveDefault("messaging.uuid", UUID.randomUUID().toString());
		} else {
			 accountUUID = propertyService.getStringOrSaveDefault("messaging.uuid", UUID.randomUUID().toString());
		}
		
		try {
			HostedSMSConfiguration config = hostedConfig.getObject(HostedSMSConfiguration.class);
			// With a blank key no request is made and the method returns empty.
			if (StringUtils.isNotBlank(config.getPrivateKey())) {

				var nonce = new SecureRandom().nextLong();
	
				var name = tenantService.getCurrentTenant().getName();
				// Here the signed payload is the account UUID, tenant name and nonce, e.g.
				// "abc|acme|7".
				var data = String.format("%s|%s|%d", accountUUID, name, nonce);
	
				byte[] pk = Base64.getUrlDecoder().decode(config.getPrivateKey());
	
				var m = data.getBytes("UTF-8");
	
				Signer signer = new Ed25519Signer();
				signer.init(true, new Ed25519PrivateKeyParameters(pk, 0));
				signer.update(m, 0, m.length);
				var signature = Base64.getUrlEncoder().encodeToString(signer.generateSignature());
	
				var form = String.format("signature=%s&nonce=%s&account=%s&product=%s&name=%s", URLEncoder.encode(signature, "UTF-8"), URLEncoder.encode(String.valueOf(nonce), "UTF-8"),
						URLEncoder.encode(accountUUID, "UTF-8"), URLEncoder.encode(productService.getProductName(), "UTF-8"),
						URLEncoder.encode(name, "UTF-8"));
		
				HttpRequest request = HttpRequest.newBuilder(
						new URI(FileUtils.checkEndsWithSlash(config.getUrl()) + "account"))
							.headers("Content-Type", "application/x-www-form-urlencoded")
							.POST(HttpRequest.BodyPublishers.ofString(form))
							.build();
		
				// Unlike sendSMS, connecting is limited to ten seconds. The status code is not
				// checked; the body is parsed whatever the status.
				HttpResponse<String> response = HttpClient.newBuilder()
						.connectTimeout(Duration.ofSeconds(10))
						.build()
						.send(request, HttpResponse.BodyHandlers.ofString());
				
				var json = response.body();
				ObjectMapper o = new ObjectMapper();
				JsonNode n = o.readTree(json);
				// A result is returned only when success is true and a resource node exists. Quota
				// and sent are read from it as ints.
				var success = n.get("success").asBoolean();
				if(success) {
					n = n.get("resource");
					if(Objects.nonNull(n)) {
						int quota = n.get("quota").asInt();
						int sent = n.get("sent").asInt();
						return Optional.of(new SMSCredits(accountUUID, quota, sent)); 
					}
				}
			}
		}
		catch(Exception e) {
			
			// The full stack trace is logged only when debug is enabled; otherwise only the
			// exception message is logged.
			if(log.isDebugEnabled()) {
				log.warn("Cannot get SMS account {}", accountUUID, e);
			} else {
				log.warn("Cannot get SMS account {}. {}", accountUUID, e.getMessage());
			}
			
		}
		
		return Optional.empty();
	}
	
	@Override
	public boolean isEnabled() {
		// Reads the stored configuration on every call, so a change to the enabled flag shows up
		// without a restart.
		return hostedConfig.getObject(HostedSMSConfiguration.class).getEnabled();
	}
}
