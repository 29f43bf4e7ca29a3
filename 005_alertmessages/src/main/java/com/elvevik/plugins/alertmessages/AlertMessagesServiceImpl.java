/*
 * Turns open error and warning alerts into one SMS or email per tenant, then dismisses them.
 * checkAlerts runs as the system and walks every tenant. Within each tenant's scope it reads that
 * tenant's configuration, gathers alerts of the enabled levels into one list and counts each
 * level. It then picks a message key from the counts, sends to the configured address, and finally
 * dismisses every gathered alert. toTitle supplies the alert title used when exactly one alert of
 * the reported level exists.
 */
package com.elvevik.plugins.alertmessages;

import com.elvevik.api.app.AutowiredExtension;
import com.elvevik.api.db.SingletonObjectDatabase;
import com.elvevik.api.i18n.I18nService;
import com.elvevik.api.permissions.PermissionService;
import com.elvevik.api.product.ProductService;
import com.elvevik.api.tenant.Tenant;
import com.elvevik.api.tenant.TenantService;
import com.elvevik.plugins.alerts.Alert;
import com.elvevik.plugins.alerts.AlertInstance;
import com.elvevik.plugins.alerts.AlertType;
import com.elvevik.plugins.alerts.AlertsService;
import com.elvevik.plugins.alerts.DismissalService;
import com.elvevik.plugins.email.EmailAttachment;
import com.elvevik.plugins.email.EmailNotificationService;
import com.elvevik.plugins.email.RecipientHolder;
import com.elvevik.plugins.sms.SMSService;

import java.util.ArrayList;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class AlertMessagesServiceImpl implements AlertMessagesService {

	private static final Logger LOG = LoggerFactory.getLogger(AlertMessagesServiceImpl.class);

	@AutowiredExtension
	private AlertsService alertsService;
	
	@AutowiredExtension
	private DismissalService dismissalService;
	
	@Autowired
	private TenantService tenantService;
	
	@Autowired
	private PermissionService permissionService;
	
	@Autowired
	private SingletonObjectDatabase<AlertMessagesConfiguration> config;
	
	@AutowiredExtension
	private SMSService smsService;
	
	@AutowiredExtension
	private EmailNotificationService emailService;
	
	@Autowired
	private ProductService productService;
	
	@Autowired
	private I18nService i18nService;
	
	@Override
	public void checkAlerts() {
		
		tenantService.asSystem(() -> {
			for(Tenant tenant : tenantService.allObjects()) {
				// The configuration and alert lookups below are made inside this tenant's scope,
				// running as the system user.
				tenantService.asUser(tenant, permissionService.getSystemUser(), () -> {
					var cfg = config.getObject(AlertMessagesConfiguration.class);
					if(cfg.isErrorAlerts() || cfg.isWarningAlerts()) {
						// Errors are added before warnings, so when only one level has alerts,
						// index 0 of allAlerts is an alert of that level.
						var allAlerts = new ArrayList<AlertInstance>();
						var warnings = 0;
						var errors = 0;
						if(cfg.isErrorAlerts()) {							
							var l = alertsService.alerts(tenant, permissionService.getCurrentUser(), AlertType.ERROR);
							errors += l.size();
							allAlerts.addAll(l);
						}
						if(cfg.isWarningAlerts()) {							
							var l = alertsService.alerts(tenant, permissionService.getCurrentUser(), AlertType.WARNING);
							warnings += l.size();
							allAlerts.addAll(l);
						}
						
						if(!allAlerts.isEmpty()) {

							// Returning here ends only this tenant's lambda: no message is sent
							// and nothing is dismissed, so the same alerts remain for the next run
							// while other tenants are still processed.
							if(StringUtils.isBlank(cfg.getAddress())) {
								LOG.warn("No address configured for {} alerts to be delivered to.", allAlerts.size());
								return;
							}
							
							switch(cfg.getMessageType()) {
							case SMS:
								// Key choice by counts: 2 errors and 3 warnings gives
								// errorsAndWarnings with both counts; 1 error and 0 warnings gives
								// error with that alert's title; 4 errors and 0 warnings gives
								// errors with 4.
								if(errors > 0 && warnings > 0) 
									smsService.sendMessage(cfg.getAddress(),
											i18nService.format(AlertMessagesConfiguration.RESOURCE_KEY, Locale.getDefault(),
													"alertMessage.sms.content.errorsAndWarnings", 
													productService.getProductName(),
													errors, 
													warnings
												)
											); 
								else if(errors > 0) {
									if(errors == 1) {
										smsService.sendMessage(cfg.getAddress(), 
												i18nService.format(AlertMessagesConfiguration.RESOURCE_KEY, Locale.getDefault(), 
														"alertMessage.sms.content.error", 
														productService.getProductName(), 
														toTitle(allAlerts.get(0).alert())
													)
												); 	
										
									}
									else {
										smsService.sendMessage(cfg.getAddress(),
												i18nService.format(AlertMessagesConfiguration.RESOURCE_KEY, Locale.getDefault(), 
														"alertMessage.sms.content.errors", 
														productService.getProductName(), 
														errors
													)
												); 	
									}
									
								}
								else if(warnings > 0) {
									if(warnings == 1) {
										smsService.sendMessage(cfg.getAddress(), 
												i18nService.format(AlertMessagesConfiguration.RESOURCE_KEY, Locale.getDefault(), 
														"alertMessage.sms.content.warning", 
														productService.getProductName(), 
														toTitle(allAlerts.get(0).alert())
													)
											); 		
										
									}
									else {
										smsService.sendMessage(cfg.getAddress(),
												i18nService.format(AlertMessagesConfiguration.RESOURCE_KEY, Locale.getDefault(), 
														"alertMessage.sms.content.warnings", 
														productService.getProductName(), 
														warnings
													)
											); 		
									}
								}
								
								break;
							case EMAIL:
								String title;
								// Same count rules as the SMS branch, but the chosen text becomes
								// the email title.
								if(errors > 0 && warnings > 0) {	
									title = i18nService.format(AlertMessagesConfiguration.RESOURCE_KEY, Locale.getDefault(), "alertMessage.email.title.errorsAndWarnings", 
											productService.getProductName(), errors, warnings);			
								}
								else if(errors > 0) {
									if(errors == 1) {
										title = i18nService.format(AlertMessagesConfiguration.RESOURCE_KEY, Locale.getDefault(), "alertMessage.email.title.error", 
												productService.getProductName(), toTitle(allAlerts.get(0).alert()));
									}
									else {
										title = i18nService.format(AlertMessagesConfiguration.RESOURCE_KEY, Locale.getDefault(), "alertMessage.email.title.errors", 
												productService.getProductName(), errors);
									}								
								}
								else if(warnings > 0) {
									if(warnings == 1) {
										title = i18nService.format(AlertMessagesConfiguration.RESOURCE_KEY, Locale.getDefault(), "alertMessage.email.title.warning", 
												productService.getProductName(), toTitle(allAlerts.get(0).alert()));	
									}
									else {
										title = i18nService.format(AlertMessagesConfiguration.RESOURCE_KEY, Locale.getDefault(), "alertMessage.email.title.warnings", 
												productService.getProductName(), warnings);	
									}
								}
								else {
									throw new IllegalStateException();
								}
								
								// The body repeats the title, sent to a single recipient with a
								// null name and the configured address, with no attachments.
								var content = title;
								emailService.sendEmail(title, content,
										new RecipientHolder[] { 
											new RecipientHolder((String)null, cfg.getAddress()) 
										}, false, new EmailAttachment[] {});
	
								
								break;
							default:
								break;
							}
							
							// Runs after either branch, and also when the message type matches
							// neither case, applying each dismissal entry the alert lists, as the
							// system user.
							allAlerts.forEach(a  -> {
								a.alert().dismission().forEach(d -> dismissalService.dismiss(
										tenant, 
										permissionService.getSystemUser(), 
										a, 
										d
										)
									);
							});
						}
					}
							
				});
			}
			
		});			
	}

	/**
	 * Uses the alert's own title when present; otherwise formats the key resourceKey + ".title"
	 * from the alert's bundle with its title arguments in the default locale.
	 */
	private String toTitle(Alert alert) {
		if(alert.title().isPresent())
			return alert.title().get();
		else {
			return i18nService.format(alert.bundle(), 
					Locale.getDefault(), 
					alert.resourceKey() + ".title", 
					alert.titleArgs().toArray(new Object[0]));
		}
	}

	
}
