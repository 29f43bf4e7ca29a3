package com.elvevik.plugins.templates;

import com.elvevik.api.i18n.I18nService;
import com.elvevik.api.tenant.TenantService;
import com.elvevik.plugins.email.RecipientHolder;
import com.elvevik.utils.StaticResolver;

import jakarta.mail.internet.AddressException;
import jakarta.mail.internet.InternetAddress;

import java.security.SecureRandom;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Checks that a person owns an e-mail address by mailing a code to it, and judges addresses. The
 * mail's subject and text come from the bundle emailVerification (token ${code}); it goes through
 * MessageService, so an override template set on the thread frames it.
 */
@Service
public class EmailVerificationService {

	static final String BUNDLE = "emailVerification";

	private static final Set<String> FREE_DOMAINS = Set.of("gmail.com", "googlemail.com", "yahoo.com",
			"hotmail.com", "outlook.com", "live.com", "msn.com", "aol.com", "icloud.com", "me.com", "mail.com",
			"gmx.com", "gmx.de", "yandex.com", "proton.me", "protonmail.com", "zoho.com");

	private static final Set<String> DISPOSABLE_DOMAINS = Set.of("mailinator.com", "guerrillamail.com",
			"10minutemail.com", "temp-mail.org", "yopmail.com", "trashmail.com", "sharklasers.com", "getnada.com",
			"dispostable.com");

	@Autowired
	private MessageService messageService;

	@Autowired
	private I18nService i18nService;

	@Autowired
	private TenantService tenantService;

	private final SecureRandom random = new SecureRandom();

	/**
	 * The last code mailed to each address (in lower case), until it is used.
	 */
	private final Map<String, String> codes = new ConcurrentHashMap<>();

	/**
	 * Wrong guesses at each address's current code; the fifth ends the code.
	 */
	private final Map<String, Integer> wrongGuesses = new ConcurrentHashMap<>();

	/**
	 * Mails a new six-digit code to the address; an earlier code for it stops working.
	 */
	public void verifyEmail(String email) {
		var code = String.format("%06d", random.nextInt(1_000_000));
		codes.put(key(email), code);
		wrongGuesses.remove(key(email));

		var content = new MessageContent();
		content.setSubject(i18nService.format(BUNDLE, Locale.getDefault(), "verifyEmail.subject"));
		content.setHtmlText(i18nService.format(BUNDLE, Locale.getDefault(), "verifyEmail.html"));
		var data = new StaticResolver();
		data.addToken("code", code);
		data.addToken("email", email);
		messageService.sendMessage(content, tenantService.getCurrentTenant(), data, List.of(new RecipientHolder(email)),
				true, null, null);
	}

	/**
	 * Whether the code is the last one mailed to the address. A right code is used up; the fifth
	 * wrong guess ends it too, so a new code must be mailed.
	 */
	public boolean assertCode(String email, String code) {
		var expected = codes.get(key(email));
		if (expected == null) {
			return false;
		}
		if (!expected.equals(StringUtils.trim(code))) {
			if (wrongGuesses.merge(key(email), 1, Integer::sum) >= 5) {
				codes.remove(key(email), expected);
			}
			return false;
		}
		return codes.remove(key(email), expected);
	}

	/**
	 * INVALID where the address is not well formed, DISPOSABLE where its domain is a known one-time
	 * mailbox service, else VALID. Only a mail provider's check could find an address RISKY; none
	 * is asked here.
	 */
	public EmailValidation validateEmail(String email) {
		try {
			new InternetAddress(StringUtils.trimToEmpty(email), true).validate();
		} catch (AddressException e) {
			return EmailValidation.INVALID;
		}
		var domain = domain(email);
		if (!domain.contains(".")) {
			return EmailValidation.INVALID;
		}
		return DISPOSABLE_DOMAINS.contains(domain) ? EmailValidation.DISPOSABLE : EmailValidation.VALID;
	}

	/**
	 * Whether the address is at a free mail provider.
	 */
	public boolean isFreeDomain(String email) {
		return FREE_DOMAINS.contains(domain(email));
	}

	private static String domain(String email) {
		return StringUtils.substringAfterLast(StringUtils.trimToEmpty(email), "@").toLowerCase();
	}

	private static String key(String email) {
		return StringUtils.trimToEmpty(email).toLowerCase();
	}
}
