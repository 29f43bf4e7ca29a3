/*
 * Licenses the EC2 edition by reading the host's instance identity document at startup and keeping
 * its instance ID. onApplicationStartup fetches the JSON over HTTP, maps it to InstanceDocument
 * and stores the ID. If the lookup fails, the ID stays null. The licence checks and hasInstanceId
 * all test that one field, so they report false until a lookup has succeeded.
 */
package com.elvevik.plugins.sfx.amazon;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.elvevik.api.app.ApplicationServiceImpl;
import com.elvevik.api.app.StartupAware;
import com.elvevik.api.permissions.LicensedFeature;
import com.elvevik.api.tenant.FeatureEnablementService;
import com.elvevik.plugins.features.TenantFeatureEnablement;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Objects;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Service;

/**
 * The EC2 edition's licence: a bean only where that edition is the product in force, where it
 * decides the features before 065's tenant subscriptions.
 */
@Service
@Primary
@ConditionalOnProperty(name = "elvevik.product", havingValue = "SFX-EC2")
public class AmazonServiceImpl implements AmazonService, TenantFeatureEnablement, StartupAware {

	static Logger log = LoggerFactory.getLogger(AmazonServiceImpl.class);
	
	/**
	 * Null until a startup lookup sets it; every check below reads only this field.
	 */
	String instanceID = null;
	
	@Override
	public Set<LicensedFeature> getEnabledFeatures() {
		
		// Returns every feature whatever the instance ID, looking the service up from the
		// application context on each call.
		FeatureEnablementService enabledService = ApplicationServiceImpl.getInstance().getBean(FeatureEnablementService.class);
		return enabledService.allFeatures();
	
	}

	/**
	 * Every feature, while the instance identity licenses this edition.
	 */
	@Override
	public boolean isEnabled(String resourceKey) {
		return isLicenseEnabled();
	}

	@Override
	public boolean isLicenseEnabled() {
		return Objects.nonNull(instanceID);
	}

	@Override
	public void onApplicationStartup() {
		
		try {

			if(log.isInfoEnabled()) {
				log.info("Looking up EC2 instance ID");
			}

			// The base address comes from the elvevik.ec2.metadataUrl system property when it is
			// set, otherwise the default address; the document path is appended to either.
			HttpRequest request = HttpRequest.newBuilder()
				      .uri(new URI(System.getProperty("elvevik.ec2.metadataUrl", "http://169.254.169.254") + "/latest/dynamic/instance-identity/document"))
				      .GET()
				      .build();

			HttpResponse<String> response = 
					HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build().send(request, 
		              HttpResponse.BodyHandlers.ofString());
			
			ObjectMapper mapper = new ObjectMapper();
			// Unreadable JSON surfaces as an IOException from Jackson and lands in the catch
			// below, leaving the ID null.
			InstanceDocument doc = mapper.readValue(response.body(), InstanceDocument.class);
			
			validate(doc);
			
			// A document without instanceId stores null, so the edition stays unlicensed.
			this.instanceID = doc.getInstanceId();
			
			if(log.isInfoEnabled()) {
				log.info("Found EC2 instance {}", instanceID);
			}
		} catch (URISyntaxException | IOException | InterruptedException e) {
			// Failures are only logged; startup goes on with no instance ID, and every feature
			// check returns false.
			log.error("Failed to obtain instance details", e);
		} 
		
	}

	private void validate(InstanceDocument doc) {
		// The instance document is currently accepted without checks
	}

	@Override
	public String getInstanceId() {
		return instanceID;
	}

	@Override
	public boolean hasInstanceId() {
		return Objects.nonNull(instanceID);
	}
}
