/*
 * Sends SMS messages and reads account credits through a hosted messaging service using
 * form-encoded HTTP POSTs. Both calls sign pipe-joined fields plus a random nonce with the Ed25519
 * key from the stored configuration. They post to the configured URL plus "sms" or "account" and
 * read a JSON reply. sendSMS retries up to five times and throws if every attempt fails, while
 * getSMSAccount turns any failure into an empty result. isEnabled gates use of the provider.
 */
package com.elvevik.plugins.authentication.sms.hosted;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.elvevik.api.app.PropertyService;
import com.elvevik.api.db.SystemSingletonObjectDatabase;
import com.elvevik.api.product.ProductService;
import com.elvevik.api.tenant.TenantService;
import com.elvevik.plugins.authentication.sms.SMSAuthenticationConfiguration;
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
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class HostedSMSProvider implements SMSMessagingProvider {

	static Logger log = LoggerFactory.getLogger(HostedSMSProvider.class);
	
	/**
	 * Singleton configuration that supplies the service URL and the URL-safe Base64 private key
	 * used for signing.
	 */
	@Autowired
	private SystemSingletonObjectDatabase<SMSAuthenticationConfiguration> hostedConfig;
	
	@Autowired
	private TenantService tenantService;
	
	@Autowired
	private PropertyService propertyService;

	@Autowired
	private ProductService productService;


	@Override
	public void sendSMS(String number, String message) {
		// Up to five attempts with a ten-second pause between them, so a run that never succeeds
		// waits 40 seconds in total before the final exception.
		for(int i=0;i<5;i++) {
			try {
				SMSAuthenticationConfiguration config = hostedConfig.getObject(SMSAuthenticationConfiguration.class);

				// The configuration is read again on each attempt, so a changed key or URL takes
				// effect on the next retry.
				byte[] privateKey = Base64.getUrlDecoder().decode(config.getPrivateKey());
				
				// The nonce can be negative; for example, message "Code 1234", number
				// "+4712345678" and nonce -42 are signed as "Code 1234|+4712345678|-42".
				long nonce = new SecureRandom().nextLong();
				String data = String.format("%s|%s|%d", message, number, nonce);
				byte[] dataBytes = data.getBytes("UTF-8");
	
				Signer signer = new Ed25519Signer();
				// The private key is read starting at offset 0 of the decoded bytes.
				signer.init(true, new Ed25519PrivateKeyParameters(privateKey, 0));
				signer.update(dataBytes, 0, dataBytes.length);
				String signature = Base64.getUrlEncoder().encodeToString(signer.generateSignature());
				
				// The account id is system-wide by default and per-tenant only when the system
				// property elvevik.useTenantMessagingAccounts is true. Either way, a random UUID
				// is saved on first use.
				String accountUUID = !Boolean.getBoolean("elvevik.useTenantMessagingAccounts") ?
						propertyService.getSystemStringOrSaveDefault("messaging.uuid", UUID.randomUUID().toString()) :
						propertyService.getStringOrSaveDefault("messaging.uuid", UUID.randomUUID().toString());
						
				var name = tenantService.getCurrentTenant().getName();

				String form = String.format("message=%s&signature=%s&nonce=%s&account=%s&product=%s&name=%s&phoneNumber=%s", 
						URLEncoder.encode(message, "UTF-8"), 
						URLEncoder.encode(signature, "UTF-8"),
						URLEncoder.encode(String.valueOf(nonce), "UTF-8"),
						URLEncoder.encode(accountUUID, "UTF-8"),
						URLEncoder.encode(productService.getProductName(), "UTF-8"),
						URLEncoder.encode(name, "UTF-8"),
						URLEncoder.encode(number, "UTF-8")
				);
				
				// Posts to the configured URL, with a trailing slash ensured, followed by "sms".
				HttpRequest request = HttpRequest.newBuilder(
						new URI(FileUtils.checkEndsWithSlash(config.getUrl()) + "sms"))
						.headers("Content-Type", "application/x-www-form-urlencoded")
						.POST(HttpRequest.BodyPublishers.ofString(form))
						.build();
				
				HttpResponse<String> response = HttpClient.newBuilder().build()
						.send(request, HttpResponse.BodyHandlers.ofString());
				
				// A non-200 status is logged and retried; only a 200 reply with a parsed body ends
				// the loop.
				if(response.statusCode() != 200) {
					log.error("Cloud SMS messaging attempt {} failed with {}", i, response.statusCode());
				} else {
					String json = response.body();
					var mapper = new ObjectMapper();
					var node = mapper.readTree(json);
					if(Objects.nonNull(node)) {
						// A failure reported by the service throws IllegalStateException with its
						// message; this type is not caught below, so it escapes at once with no
						// further retries.
						if(!node.get("success").asBoolean()) {
							throw new IllegalStateException(node.get("message").asText());
						} 
						return;
					} else {
						log.error("Cloud SMS messaging attempt {} failed with {}", i, response.statusCode());
					}
				}
			} catch (IOException | DataLengthException | CryptoException | URISyntaxException | InterruptedException e) {
				log.error("Cloud messaging attempt {} failed to send cloud SMS", i, e);
				// Restoring the interrupt flag makes the next sleep throw at once, so the loop
				// breaks and the final exception is thrown.
				if(e instanceof InterruptedException) {
					Thread.currentThread().interrupt();
				}
			}
			
			// There is no pause after the fifth attempt, when i is 4.
			if(i<4) {
				try {
					Thread.sleep(Duration.ofSeconds(10).toMillis());
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					break;
				} 
			}
		}
		
		// Reached after five failed attempts or after an interrupt.
		throw new IllegalStateException("Despite several retries, the SMS could not be sent via the cloud messaging service!");
	}

	@Override
	public Optional<SMSCredits> getSMSAccount() {
		

		// Chooses the account id the same way as sendSMS; it is resolved outside the try so that
		// the catch can log it.
		String accountUUID = !Boolean.getBoolean("elvevik.useTenantMessagingAccounts") ?
				propertyService.getSystemStringOrSaveDefault("messaging.uuid", UUID.randomUUID().toString()) :
				propertyService.getStringOrSaveDefault("messaging.uuid", UUID.randomUUID().toString());
				
		try {

			SMSAuthenticationConfiguration config = hostedConfig.getObject(SMSAuthenticationConfiguration.class);
			// With a blank private key no request is made and the result is empty.
			if(StringUtils.isNotBlank(config.getPrivateKey())) {

				long nonce = new SecureRandom().nextLong();
				String name = tenantService.getCurrentTenant().getName();
				// The signed data is the account id, tenant name and nonce joined by pipes.
				String data = String.format("%s|%s|%d", accountUUID, name, nonce);
				byte[] privateKey = Base64.getUrlDecoder().decode(config.getPrivateKey());
				byte[] dataBytes = data.getBytes("UTF-8");
	
				Signer signer = new Ed25519Signer();
				signer.init(true, new Ed25519PrivateKeyParameters(privateKey, 0));
				signer.update(dataBytes, 0, dataBytes.length);
				String signature = Base64.getUrlEncoder().encodeToString(signer.generateSignature());
				String form = String.format("signature=%s&nonce=%s&account=%s&product=%s&name=%s", 
						URLEncoder.encode(signature, "UTF-8"), 
						URLEncoder.encode(String.valueOf(nonce), "UTF-8"),
						URLEncoder.encode(accountUUID, "UTF-8"),
						URLEncoder.encode(productService.getProductName(), "UTF-8"),
						URLEncoder.encode(name, "UTF-8")
				);

				HttpRequest request = HttpRequest.newBuilder(
						new URI(FileUtils.checkEndsWithSlash(config.getUrl()) + "account"))
						.headers("Content-Type", "application/x-www-form-urlencoded")
						.POST(HttpRequest.BodyPublishers.ofString(form))
						.build();
				
				// The ten-second limit applies only to opening the connection.
				HttpResponse<String> response = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build()
						.send(request, HttpResponse.BodyHandlers.ofString());
				
				String json = response.body();
				var mapper = new ObjectMapper();
				var node = mapper.readTree(json);
				// Credits are returned only when success is true and a resource is present; a
				// resource with quota 100 and sent 30 gives SMSCredits with those counts and this
				// account id.
				if(node.get("success").asBoolean()) {
					node = node.get("resource");
					if(Objects.nonNull(node)) {
						int quota = node.get("quota").asInt();
						int sent = node.get("sent").asInt();
						return Optional.of(new SMSCredits(accountUUID, quota, sent));
					}
				}
			}
		} catch(Exception e) {
				// The full stack trace is logged only when debug logging is on; otherwise only the
				// exception message is logged.
				if(log.isDebugEnabled()) {
					log.warn("Cannot get SMS account {}", accountUUID, e);
				} else {
					log.warn("Cannot get SMS account {}. {}", accountUUID, e.getMessage());
				}
		} 
		
		// Empty for a blank key, an unsuccessful reply, a missing resource or any exception.
		return Optional.empty();
	}

	@Override
	public boolean isEnabled() {
		// Enabled only when the configuration turns the cloud service on and the system property
		// elvevik.disableCloudDelivery is not true.
		return hostedConfig.getObject(SMSAuthenticationConfiguration.class).getUseCloudService() && 
				!Boolean.getBoolean("elvevik.disableCloudDelivery");
	}

}
