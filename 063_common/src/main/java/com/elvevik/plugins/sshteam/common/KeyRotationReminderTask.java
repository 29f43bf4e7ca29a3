/*
 * Scheduled task that emails each user about keys nearing expiry or about required key types they
 * lack. Each run loads the policy and parses the reminder offsets. It sets a cutoff of today plus
 * the largest offset. For every user, keys expiring before the cutoff are collected, and every
 * other key ticks off its type from a copy of the required types. The task then sends either one
 * expiry reminder or one missing-type notice. Messages use a MessageService fetched from the
 * application context at send time and go to the current tenant.
 */
package com.elvevik.plugins.sshteam.common;

import com.elvevik.api.app.ApplicationService;
import com.elvevik.api.db.SingletonObjectDatabase;
import com.elvevik.api.entity.ObjectNotFoundException;
import com.elvevik.api.scheduler.TaskScope;
import com.elvevik.api.scheduler.TenantTask;
import com.elvevik.api.tenant.TenantService;
import com.elvevik.api.user.User;
import com.elvevik.api.user.UserService;
import com.elvevik.plugins.email.EmailAttachment;
import com.elvevik.plugins.email.RecipientHolder;
import com.elvevik.plugins.keys.AuthorizedKey;
import com.elvevik.plugins.keys.AuthorizedKeyService;
import com.elvevik.plugins.keys.PublicKeyType;
import com.elvevik.plugins.templates.MessageService;
import com.elvevik.utils.StaticResolver;
import com.elvevik.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.pf4j.Extension;
import org.springframework.beans.factory.annotation.Autowired;

@Extension
public class KeyRotationReminderTask implements TenantTask {

	private static final String EXPIRING_KEY_MESSAGE = "63908b69-6c1d-438c-8c81-253007f5dcf0";
	private static final String POLICY_NOT_CONFORM_MESSAGE = "0589e7ec-4a5a-4f2a-88c9-b6dddd4bd443";
	private static final Logger LOG = Logger.getLogger(KeyRotationReminderTask.class.getName());
	
	/**
	 * Supplies the current tenant that each outgoing message is sent under.
	 */
	@Autowired
	TenantService tenantService; 
	
	@Autowired
	private AuthorizedKeyService keyService;
	
	@Autowired
	private SingletonObjectDatabase<KeyRotationPolicy> keyPolicyConfig;
	
	@Autowired
	private UserService userService;
	
	@Autowired
	private ApplicationService applicationService;
	
	@Override
	public void run() {
		
		KeyRotationPolicy policy = keyPolicyConfig.getObject(KeyRotationPolicy.class);
		// The Boolean is unboxed, so a null value throws here instead of skipping the run.
		if(!policy.getSentNotifications())
			return;
		
		String reminderDays = policy.getReminderDays();
		
		List<Integer> days = splitToIntegers(reminderDays);
		// Sorting puts the largest offset last; for example "14,3,30" becomes [3,14,30], so the
		// cutoff is today plus 30. An empty list would make the next line throw.
		Collections.sort(days);
		
		Date validDate = DateUtils.addDays(Utils.today(), days.get(days.size()-1));
		
		for(User user : userService.allObjects()) {
			
			// A fresh copy is made for each user because removeType deletes from it, and the
			// policy's own collection must stay intact for the next user.
			List<PublicKeyType> requiredTypes = new ArrayList<>(policy.getRequiredTypes());
			
			List<AuthorizedKey> expiringKeys = new ArrayList<>();
			for(AuthorizedKey key : keyService.getAuthorizedKeys(user)) {
				
				// Keys with no expiry, or expiring on or after the cutoff, satisfy their type. A
				// key expiring before the cutoff does not remove its type, so its type stays
				// required.
				if(Objects.nonNull(key.getExpires())) {
					if(key.getExpires().before(validDate)) {
						expiringKeys.add(key);
					} else {
						removeType(key, requiredTypes);
					}
				} else {
					removeType(key, requiredTypes);
				}
			}
			
			
			// Expiry reminders go out only while some required type is still unmet. For example,
			// with required [ED25519] and the user's only ed25519 key expiring in 7 days, the type
			// stays required and the expiry path runs. If the required types are empty, nothing is
			// sent.
			if(expiringKeys.size() > 0 && requiredTypes.size() > 0) {
				sendExpiringNotifications(user, days, expiringKeys, policy);
			} else {
				// Reached when no key is expiring, or when every required type is already covered.
				if(requiredTypes.size() > 0)
					sendMinimumPolicyNotification(user, requiredTypes);
			}
		}

	}

	/**
	 * Sends at most one message per user per run. The first expiring key whose expiry exactly
	 * equals today plus one of the offsets triggers a message that lists all the expiring keys,
	 * then the method returns. For example, with offsets [0,3,7], a key expiring at today plus 7
	 * matches, while one at today plus 5 does not.
	 */
	private void sendExpiringNotifications(User user, List<Integer> days, List<AuthorizedKey> expiringKeys,
			KeyRotationPolicy policy) {
		for(AuthorizedKey key : expiringKeys) {
			for(Integer day : days) {
				Date date = DateUtils.addDays(Utils.today(), day);
				if(key.getExpires().equals(date)) {
					sendNotification(user, expiringKeys, policy);
					return;
				}
			}
		}
		
	}

	/**
	 * Lists the still-required types under the "types" token in a single message to the user.
	 */
	private void sendMinimumPolicyNotification(User user, List<PublicKeyType> requiredTypes) {
		StaticResolver data = new StaticResolver();
		data.addToken("types", requiredTypes);

		MessageService messageService = applicationService.getBean(MessageService.class);

		try {
			List<RecipientHolder> emails = new ArrayList<>();
			emails.add(new RecipientHolder(user));
			// If the message template is not found, the error is logged and nothing is
			// sent.
			messageService.sendMessage(POLICY_NOT_CONFORM_MESSAGE, tenantService.getCurrentTenant(), data, emails, new EmailAttachment[0]);
		} catch (ObjectNotFoundException e) {
			LOG.log(Level.SEVERE, "Message template " + POLICY_NOT_CONFORM_MESSAGE + " not found", e);
		}
	}

	/**
	 * Keys whose type cannot be mapped are logged as a warning and leave the list unchanged. Only
	 * one matching entry is removed per key.
	 */
	private void removeType(AuthorizedKey key, List<PublicKeyType> requiredTypes) {
		PublicKeyType type;
		try {
			type = generateType(key);
		} catch (IllegalStateException e) {
			LOG.log(Level.WARNING, e.getMessage());
			return;
		}
		requiredTypes.remove(type);
	}

	/**
	 * Maps an SSH algorithm name to the policy's key type. RSA keys are bucketed by bit length:
	 * below one less than the 3192 type's bits they count as the 2048 type, below one less than
	 * the 4096 type's bits as the 3192 type, and otherwise as the 4096 type. Any RSA key, however
	 * short, at least counts as the 2048 type.
	 */
	private PublicKeyType generateType(AuthorizedKey key) {
		
		switch(key.getType()) {
		case "ecdsa-sha2-nistp256":	return PublicKeyType.ECDSAwith256bits;
		case "ecdsa-sha2-nistp384": return PublicKeyType.ECDSAwith384bits;
		case "ecdsa-sha2-nistp521": return PublicKeyType.ECDSAwith521bits;
		case "ssh-ed25519":	return PublicKeyType.ED25519;
		case "ssh-ed448": return PublicKeyType.ED448;
		case "ssh-rsa": 
			// Allow one bit of slack below each RSA size threshold
			if(key.getBits() < PublicKeyType.RSAwith3192bits.getBits()-1)
				return PublicKeyType.RSAwith2048bits;
			if(key.getBits() < PublicKeyType.RSAwith4096bits.getBits()-1)
				return PublicKeyType.RSAwith3192bits;
			return PublicKeyType.RSAwith4096bits;
		}
		
		
		// This is caught in removeType, so a key of another type counts towards no required
		// type.
		throw new IllegalStateException("Cannot determine public key type from " + key.getType());
	}

	/**
	 * Sends one expiry reminder listing all the user's expiring keys under the "keys" token. A
	 * missing template is logged and nothing is sent.
	 */
	private void sendNotification(User user, List<AuthorizedKey> keys, KeyRotationPolicy policy) {
		StaticResolver data = new StaticResolver();
		data.addToken("keys", keys);

		MessageService messageService = applicationService.getBean(MessageService.class);

		try {
			List<RecipientHolder> emails = new ArrayList<>();
			emails.add(new RecipientHolder(user));
			messageService.sendMessage(EXPIRING_KEY_MESSAGE, tenantService.getCurrentTenant(), data, emails, new EmailAttachment[0]);
		} catch (ObjectNotFoundException e) {
			LOG.log(Level.SEVERE, "Message template " + EXPIRING_KEY_MESSAGE + " not found", e);
		}
	}

	/**
	 * Splits on commas and skips blank segments, so "0,3," gives [0,3]. A segment with spaces,
	 * such as " 3", is not blank and makes parseInt throw.
	 */
	private List<Integer> splitToIntegers(String reminderDays) {
		List<Integer> vals = new ArrayList<>();
		for(String val : reminderDays.split(",")) {
			if(!StringUtils.isBlank(val)) {
				vals.add(Integer.parseInt(val));
			}
		}
		return vals;
	}

	@Override
	public TaskScope getScope() {
		return TaskScope.GLOBAL;
	}

}
