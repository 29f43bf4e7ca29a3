/*
 * Sends SMS, email and phone calls for registered deployments on signed requests, charging each
 * one against that deployment's message credits. It also reports usage as daily and hourly chart
 * series. At startup a listener tops up credits when an order for an SMS product completes, and
 * initializeSystem creates the Ed25519 key pair that verifyMessage checks signatures against. A
 * send first passes verifyMessage (signature and replay check) and then verifyQuota, which loads
 * or creates the credit record, mails at most one warning per kind per day and counts the message.
 * Only then is it handed to the SMS, phone or email service and logged to usage.
 */
package com.elvevik.plugins.messaging;

import com.elvevik.api.app.App;
import com.elvevik.api.app.ApplicationServiceImpl;
import com.elvevik.api.app.AutowiredExtension;
import com.elvevik.api.cache.CacheService;
import com.elvevik.api.charts.BarChartDateLongValue;
import com.elvevik.api.db.SearchField;
import com.elvevik.api.db.SingletonObjectDatabase;
import com.elvevik.api.db.TenantAwareObjectDatabase;
import com.elvevik.api.entity.ObjectNotFoundException;
import com.elvevik.api.events.EventService;
import com.elvevik.api.events.ObjectEvent;
import com.elvevik.api.permissions.AuthenticatedService;
import com.elvevik.api.stats.UsageService;
import com.elvevik.api.tenant.Tenant;
import com.elvevik.api.tenant.TenantAware;
import com.elvevik.plugins.amcharts.BarChartLongValue;
import com.elvevik.plugins.email.EmailAttachment;
import com.elvevik.plugins.email.EmailNotificationService;
import com.elvevik.plugins.email.RecipientHolder;
import com.elvevik.plugins.licensing.instances.DeployedInstance;
import com.elvevik.plugins.licensing.instances.DeployedInstanceService;
import com.elvevik.plugins.orders.Order;
import com.elvevik.plugins.orders.OrderLineItem;
import com.elvevik.plugins.sms.SMSService;
import com.elvevik.plugins.twilio.TwilioPhoneProvider;
import com.elvevik.plugins.verification.phone.CallEvent;
import com.elvevik.utils.Utils;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Random;
import java.util.UUID;

import javax.annotation.PostConstruct;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.Signer;
import org.bouncycastle.crypto.generators.Ed25519KeyPairGenerator;
import org.bouncycastle.crypto.params.Ed25519KeyGenerationParameters;
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters;
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters;
import org.bouncycastle.crypto.signers.Ed25519Signer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class MessagingServiceImpl extends AuthenticatedService implements MessagingService, TenantAware {

	/**
	 * Usage tags passed to usageService.log; the chart methods sum usage under the SMS and EMAIL
	 * keys.
	 */
	public final static String SMS_USAGE = "SMS";
	public final static String PHONE_USAGE = "PHONE";
	public final static String EMAIL_USAGE = "EMAIL";
	
	static Logger log = LoggerFactory.getLogger(MessagingServiceImpl.class);
	
	@Autowired
	private SingletonObjectDatabase<MessagingConfiguration> messageConfig;
	
	@Autowired
	private TenantAwareObjectDatabase<BlockedEmailAddress> blockedDatabase;
	
	@Autowired
	private TenantAwareObjectDatabase<SMSAccount> accountService;
	
	@Autowired
	private SMSService smsService; 
	
	@Autowired
	private App applicationService;
	
	@Autowired
	private UsageService usageService;
	
	@AutowiredExtension
	private DeployedInstanceService instanceService;
	
	@Autowired
	private EventService eventService;
	
	@Autowired
	private CacheService cacheService;
	
	@PostConstruct
	private void postConstruct() {
		
		// For each completed order, every line item whose product code starts with "SMS/" adds
		// credits to the deployment named among the order's references.
		eventService.on("order.completed", Order.class, event -> {
			
			for(OrderLineItem item : event.getObject().getItems()) {
				if(item.getProductCode().startsWith("SMS/")) {
					String[] elements = item.getProductCode().split("/");
					
					try {
						
						
						// The part after the slash is the credits per unit; e.g. "SMS/500" bought
						// with quantity 2 passes 500 × 2 = 1000 to resetWith. A non-numeric part
						// fails the order with IllegalStateException.
						int count = Integer.parseInt(elements[1]);
						DeployedInstance instance = null;
						// References may name other kinds of object, so each is tried as a
						// deployment UUID and the first match is used.
						for(String reference : event.getObject().getReferences()) {
							try {
								instance = instanceService.getObjectByUUID(reference);
								break;
							} catch (ObjectNotFoundException e) {
								// Not a deployment; try the next reference
							}
						}
						
						if(Objects.isNull(instance)) {
							throw new IllegalStateException("Cannot process an SMS order line without a deployment reference!");
						}
						
						SMSCredits credits = (SMSCredits) instance.getService(SMSCredits.class);
						credits.resetWith((int) (count * item.getQuantity()));
						
						// Saving the instance persists the changed credits service it holds.
						instanceService.saveOrUpdate(instance);

					} catch(NumberFormatException ex) {
						throw new IllegalStateException("Cannot complete order because of invalid SMS product code " + item.getProductCode());
					}
				}
			}
		});
		
	}
	
	@Override
	public void initializeSystem(boolean newSchema) {
		
		MessagingConfiguration config = messageConfig.getObject(MessagingConfiguration.class);
		String privateKey = config.getPrivateKey();
		
		// A fresh key pair is made for a new schema or when no private key is stored; otherwise
		// the stored pair is kept.
		if(newSchema || StringUtils.isBlank(privateKey)) {
			generateKey(getCurrentTenant(), config);
		}
	}
	
	@Override
	public SMSCredits getAccount(long nonce, String signature, String account, String name, String product) throws IOException {
		
		// The signed text is account|name|nonce, e.g. "abc|srv1|42", and the client must sign
		// exactly this string.
		verifyMessage(String.format("%s|%s|%d", account, name, nonce), signature);
		// Looking the account up also creates its credits record on first use and refreshes its
		// last-modified date.
		return getOrCreateAccount(account, name, product).getService(SMSCredits.class);
	}
	
	@Override
	public void sendSMS(String message, String phoneNumber, long nonce, String signature, String account, String name, String product) throws IOException {
		
		if(log.isInfoEnabled()) {
			log.info("REST request to SMS {}", phoneNumber);
		}
		
		// The signed text here is message|phoneNumber|nonce.
		verifyMessage(String.format("%s|%s|%d", message, phoneNumber, nonce), signature);
		
		try {
			// An exhausted quota surfaces as IOException, which is logged and ends the request
			// without sending and without raising an error to the caller.
			verifyQuota(account, name, product);
		} catch (IOException e) { 
			log.info("Exceeded message quota for {}/{}", name, product);
			return;
		}
	
		
		smsService.sendMessage(phoneNumber, message);	
		// One unit is logged per SMS, tagged with account, name and SMS.
		usageService.log(1l, new String[] { account, name, SMS_USAGE });
	}
	
	@Override
	public void callPhone(String hello, String message, String code, String phoneNumber, String hangup, long nonce,
			String signature, String account, String name, String product) throws IOException {
		
		if(log.isInfoEnabled()) {
			log.info("REST request to call {}", phoneNumber);
		}
		
		// The signed text joins all five call fields and the nonce:
		// hello|message|code|phoneNumber|hangup|nonce.
		verifyMessage(String.format("%s|%s|%s|%s|%s|%d", hello, message, code, phoneNumber, hangup, nonce), signature);
		
		try {
			verifyQuota(account, name, product);
		} catch (IOException e) { 
			log.info("Exceeded message quota for {}/{}", name, product);
			return;
		}
	
		
		try {
			// The phone provider is fetched from the application context at call time rather than
			// injected.
			TwilioPhoneProvider provider = ApplicationServiceImpl.getInstance().getBean(TwilioPhoneProvider.class);
			provider.callPhone(phoneNumber, hello, message, code, hangup);
			
			// Usage is logged only after the provider call returns.
			usageService.log(1l, new String[] { account, name, PHONE_USAGE });

			eventService.publishEvent(new CallEvent(message, phoneNumber));
			
		} catch(Throwable e) {
			// On failure the published event carries the throwable, and the error is then
			// rethrown, so listeners see both outcomes.
			eventService.publishEvent(new CallEvent(message, phoneNumber, e));
			throw e;
		}
	}
	
	/**
	 * Charges one credit to the deployment whose UUID is account. With zero or fewer credits left
	 * it mails the owner at most once a day and throws IOException, so nothing is counted or sent.
	 * With 1 to 25 left it mails a low-credit notice at most once a day but lets the send go on.
	 */
	private void verifyQuota(String account, String name, String product) throws IOException {
		
		DeployedInstance instance = getOrCreateAccount(account, name, product);
		
		SMSCredits smsAccount = instance.getService(SMSCredits.class);
		
		if(smsAccount.getRemaining() <= 0) {
			// The daily usage value under exceededQuota-<uuid> acts as a once-a-day flag: zero
			// means no notice yet today, and the increment after mailing suppresses further
			// notices that day.
			if(usageService.getDailyValue(String.format("exceededQuota-%s", instance.getUuid())) == 0l) {
				EmailNotificationService emailService = applicationService.getBean(EmailNotificationService.class);
				emailService.sendEmail(instance.getProduct().getProductVendor().getName() + " Messaging Quota Exceeded", """
						<p>We are reaching out to inform you that an attempt was made to send an SMS or Email through our Cloud Messaging Service, but your
						 server is currently out of credits. Your server is configured to use our Cloud Messaging Service to send one-time passwords via SMS
						  or Email, and you need to maintain a balance of credits in your account to utilize this service. Unfortunately, you have exhausted
						  all remaining credits.</p>

						<p>Initially, you received 100 free credits, but now you will need to purchase additional credits. To top up your balance, please log
						into the Administration portal and select the "Buy Credits" link located in the messaging section of the Dashboard.</p>
						
						<p>If you prefer not to purchase credits, you can reconfigure your server to use an alternative service for sending SMS and Emails.
						 If you need assistance with this configuration change, please contact our support team by responding to this email.</p>
						
						<p>It's important not to ignore this message, as your users will not be able to receive SMS or Email authentication codes until
						you either add more credits or switch to an alternative service. Please note that if your credit account remains empty, this
						message will be sent to you once a day at the first attempt to use the Cloud Messaging Service.</p>
						""", 
						instance.getProduct().getProductVendor().getName() + " Support", "support@vendor.example",
						new RecipientHolder[] { new RecipientHolder(instance.getUsername(), instance.getEmail()) }, 
						true, new EmailAttachment[0]);
				
				usageService.incrementDailyValue(String.format("exceededQuota-%s", instance.getUuid()));
			}
			
			throw new IOException("Exceeded Messaging Quota ");
		} else if(smsAccount.getRemaining() <= 25) {
			if(usageService.getDailyValue(String.format("lowQuota-%s", instance.getUuid())) == 0l) {
				EmailNotificationService emailService = applicationService.getBean(EmailNotificationService.class);
				emailService.sendEmail(instance.getProduct().getProductVendor().getName() + " Messaging Credits", """
						<p>We are contacting you to inform you that your server's Messaging Credits balance is very low. Your server is configured
						to use our Cloud Messaging Service to send one-time passwords via SMS or Email, and you need to maintain a balance of
						credits in your account to continue utilizing this service. Currently, the message has been delivered, but you only have
						a few credits remaining. Action is required to maintain the service to your users.</p>

						<p>Initially, you received 100 free credits; however, you will now need to purchase additional credits. To top up your balance,
						please log into the Administration portal and select the "Buy Credits" link located in the messaging section of the Dashboard.</p>
						
						<p>If you prefer not to purchase credits, you can reconfigure your server to use an alternative service for sending SMS and Emails.
						If you need assistance with this configuration change, please contact our support team by responding to this email.</p>
						
						<p>It is important not to ignore this message. If your balance reaches zero, your users will not be able to receive SMS or Email
						authentication codes until you either add more credits or switch to an alternative service. Please note that if your credit account remains low, this message will be sent to you once a day at the first attempt to use the Cloud Messaging Service.</p>
						""", 
						instance.getProduct().getProductVendor().getName() + " Support", "support@vendor.example",
						new RecipientHolder[] { new RecipientHolder(instance.getUsername(), instance.getEmail()) }, 
						true, new EmailAttachment[0]);
				
				usageService.incrementDailyValue(String.format("lowQuota-%s", instance.getUuid()));
			}
		} 
		
		// The credit is counted before the message is sent, so a send that fails afterwards still
		// uses it.
		smsAccount.incrementSent();
		instanceService.saveOrUpdate(instance);
		
		// The log names the customer when the deployment has one, otherwise the instance name and
		// email.
		if(Objects.nonNull(instance.getCustomer())) {
			log.info("Customer {} has {} credits left in SMS quota", instance.getCustomer().getName(), smsAccount.getRemaining());
		} else {
			log.info("Instance {}/{} has {} credits left in SMS quota", instance.getName(), instance.getEmail(), smsAccount.getRemaining());
		}
	}
			
	/**
	 * Looks the deployment up by the request's account value; name and product are unused here. An
	 * unknown UUID throws IllegalStateException, which verifyQuota's callers do not catch.
	 */
	private DeployedInstance getOrCreateAccount(String uuid, String name, String product) {
		
		try {
			
			// This local lookup shadows the injected instanceService field.
			DeployedInstanceService instanceService = ApplicationServiceImpl.getInstance().getBean(DeployedInstanceService.class);
			DeployedInstance instance = instanceService.getObjectByUUID(uuid);
			SMSCredits sms = (SMSCredits) instance.getService(SMSCredits.class);
			
			// On first use a credits service is created. It takes its quota and sent count from an
			// SMSAccount record for this account when one exists, else the configured initial
			// quota with nothing sent.
			if(Objects.isNull(sms)) {
				
				sms = new SMSCredits();
				sms.setUuid(UUID.randomUUID().toString());
				sms.setName("Messaging Credits");
				
				try {
					SMSAccount smsAccount = accountService.get(SMSAccount.class, SearchField.eq("account", uuid));
					sms.setQuota(smsAccount.getQuota());
					sms.setSent(smsAccount.getSent());
				} catch(ObjectNotFoundException e) {
					sms.setQuota(messageConfig.getObject(MessagingConfiguration.class).getInitialQuota());
					sms.setSent(0);
				}
				
				instance.addService(sms);
			}
				
			// The instance is saved on every call, so each quota check or account lookup also
			// updates this time.
			sms.setLastModified(new Date());
			
			instanceService.saveOrUpdate(instance);
			
			return instance;
			
		} catch(ObjectNotFoundException e) {
			throw new IllegalStateException("Not registered as a deployment");
		}
		
	}
	
	@Override
	public void sendEmail(String subject, String body, long nonce, String signature, String account, String name, String product, String emailAddress, String replyToName, String replyToEmail) throws IOException {
		
		if(log.isInfoEnabled()) {
			log.info("REST request to email {} from {}", emailAddress, name);
		}
		
		// The signed text is subject|body|nonce; the recipient and reply-to fields travel
		// alongside it.
		verifyMessage(String.format("%s|%s|%d", subject, body, nonce), signature);
		
		EmailNotificationService emailService = applicationService.getBean(EmailNotificationService.class);
		
		List<RecipientHolder> receipients = new ArrayList<>();
		
		// A blocked recipient fails before the quota check, so no credit is spent on it.
		if(isBlockedAddress(emailAddress)) {
			// Attempt blocked email address
			log.warn("Not sending email to {} as its been blocked", emailAddress);
			throw new IllegalStateException(emailAddress + " is blocked from sending emails. Contact Northwind support.");
		}
		
		receipients.add(new RecipientHolder(emailAddress));
		
		try {
			verifyQuota(account, name, product);
		} catch (IOException e) { 
			log.info("Exceeded message quota for {}/{}", name, product);
			return;
		}
		
		// Email usage counts recipients, here always one, and is tagged with account and EMAIL
		// only.
		usageService.log(receipients.size(), new String[] { account, EMAIL_USAGE });
		emailService.sendEmail(subject, body, replyToName, replyToEmail, receipients.toArray(new RecipientHolder[0]), false, new EmailAttachment[0]);
	}

	private boolean isBlockedAddress(String emailAddress) {
		try {
			// Addresses are stored and looked up in lower case, so blocking is case-insensitive;
			// any stored match means blocked.
			blockedDatabase.get(BlockedEmailAddress.class, SearchField.eq("emailAddress", emailAddress.toLowerCase()));
			return true;
		} catch(ObjectNotFoundException e) {
			return false;
		}
	}
	
	/**
	 * Builds an Ed25519 key pair from a SecureRandom and stores both halves, URL-safe Base64
	 * encoded, in the messaging configuration.
	 */
	private void generateKey(Tenant tenant, MessagingConfiguration config) {
		
		Ed25519KeyPairGenerator gen = new Ed25519KeyPairGenerator();
		
		gen.init(new Ed25519KeyGenerationParameters(new SecureRandom()));
		
		AsymmetricCipherKeyPair keyPair = gen.generateKeyPair();
		
		// The private key is encoded into a buffer of exactly KEY_SIZE bytes.
		byte[] sk = new byte[Ed25519PrivateKeyParameters.KEY_SIZE];
		((Ed25519PrivateKeyParameters) keyPair.getPrivate()).encode(sk, 0);
		byte[] pk = ((Ed25519PublicKeyParameters) keyPair.getPublic()).getEncoded();
				
		config.setPublicKey(Base64.getUrlEncoder().encodeToString(pk));
		config.setPrivateKey(Base64.getUrlEncoder().encodeToString(sk));
		
		messageConfig.saveObject(config);
	}
	
	/**
	 * Checks an Ed25519 signature over the message's UTF-8 bytes using the configured public key,
	 * and throws IOException on a mismatch.
	 */
	private void verifyMessage(String message, String signature) throws IOException {
		if(Boolean.getBoolean("elvevik.development")) {
			return;
		}
		MessagingConfiguration config = messageConfig.getObject(MessagingConfiguration.class);
		
		byte[] pk = Base64.getUrlDecoder().decode(config.getPublicKey());
		byte[] m = message.getBytes("UTF-8");
		
		Signer verifier = new Ed25519Signer();
		verifier.init(false, new Ed25519PublicKeyParameters(pk, 0));
		verifier.update(m, 0, m.length);
		
		// The signature uses the same URL-safe Base64 as the stored keys.
		byte[] sig = Base64.getUrlDecoder().decode(signature);
		// The signature is marked as used only after it verifies, so invalid signatures never
		// enter the replay cache.
		if(!verifier.verifySignature(sig)) {
			throw new IOException("Invalid signature");
		}
		
		// The nonce carries no time, so each signed request is accepted once only
		if(Objects.nonNull(cacheService.getCacheOrCreate("messagingUsedSignatures", String.class, Boolean.class)
				.putIfAbsent(Base64.getUrlEncoder().encodeToString(sig), Boolean.TRUE))) {
			// putIfAbsent returns the earlier value, so any non-null result means this exact
			// signature was already accepted once.
			throw new IOException("Replayed request");
		}
	}

	@Override
	public void blockEmailAddress(String emailAddress) {
		// Stored in lower case to match the lookup in isBlockedAddress.
		blockedDatabase.saveOrUpdate(new BlockedEmailAddress(emailAddress.toLowerCase()));
		if(log.isInfoEnabled()) {
			log.info("Blocked email address " + emailAddress);
		}
	}

	@Override
	public List<BarChartDateLongValue> generateSMSChart() {
		List<BarChartDateLongValue> results = new ArrayList<>();
		Date now = Utils.now();
		Date from = Utils.thirtyDaysAgo();
		Date to = DateUtils.addDays(from, 1);
		Random rnd = new Random();
        do {
        	results.add(new BarChartDateLongValue(from, 
        			Boolean.getBoolean("elvevik.development")  ? rnd.nextInt(1000) : usageService.sum(SMS_USAGE, from, to).longValue()));
        	// Each bucket starts where the previous one ended, so the buckets leave no gaps.
        	from = to;
        	to = DateUtils.addDays(from, 1);
        }
        while (from.before(now));
        
		return results;
	}
	
	@Override
	public List<BarChartDateLongValue> generateEmailChart() {
		List<BarChartDateLongValue> results = new ArrayList<>();
		Date now = Utils.now();
		Date from = Utils.thirtyDaysAgo();
		Date to = DateUtils.addDays(from, 1);
		Random rnd = new Random();
        do {
        	results.add(new BarChartDateLongValue(from, Boolean.getBoolean("elvevik.development") ? rnd.nextInt(1000) :  usageService.sum(EMAIL_USAGE, from, to).longValue()));
        	from = to;
        	to = DateUtils.addDays(from, 1);
        }
        while (from.before(now));
        
		return results;
	}
	
	@Override
	public List<BarChartLongValue> generateSMSDetailedChart() {
		List<BarChartLongValue> results = new ArrayList<>();
		Date now = Utils.now();
		Date from = Utils.thirtyDaysAgo();
		Date to = DateUtils.addHours(from, 1);
		Random rnd = new Random();
        do {
        	results.add(new BarChartLongValue()
        			.setLabel(Utils.formatDate(from,  "E d, h") + Utils.formatDate(from, "a").toLowerCase() + "-" + Utils.formatDate(to, "h") + Utils.formatDate(to, "a").toLowerCase())
        			.setValue( Boolean.getBoolean("elvevik.development") ?  rnd.nextInt(1000) : usageService.sum(SMS_USAGE, from, to).longValue())
        	);
        	from = to;
        	to = DateUtils.addHours(from, 1);
        }
        while (from.before(now));
        
		return results;
	}
	
	@Override
	public List<BarChartLongValue> generateEmailDetailedChart() {
		List<BarChartLongValue> results = new ArrayList<>();
		Date now = Utils.now();
		Date from = Utils.thirtyDaysAgo();
		Date to = DateUtils.addHours(from, 1);
		Random rnd = new Random();
        do {
        	results.add(new BarChartLongValue()
        			.setLabel(Utils.formatDate(from,  "E d, ha") + "-" + Utils.formatDate(to, "ha"))
        			.setValue(Boolean.getBoolean("elvevik.development") ? rnd.nextInt(1000) :  usageService.sum(EMAIL_USAGE, from, to).longValue())
        	);
        	from = to;
        	to = DateUtils.addHours(from, 1);
        }
        while (from.before(now));
        
		return results;
	}
}
