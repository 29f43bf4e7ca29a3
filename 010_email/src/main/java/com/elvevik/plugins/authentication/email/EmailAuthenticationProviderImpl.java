/*
 * Sends one-time login codes by email and reports the email settings to the login flow. The shared
 * code provider base calls the send hook with a code whose length comes from the singleton
 * configuration. The recipient is not looked up on the user; it is read from the HTTP session
 * attribute that the email page stores under the user's UUID, so that page must run first. At
 * startup it registers the email page with the authentication service, and its sufficiency check
 * compares the user's address count with the configured minimum.
 */
package com.elvevik.plugins.authentication.email;

import com.elvevik.api.app.ApplicationServiceImpl;
import com.elvevik.api.app.StartupAware;
import com.elvevik.api.auth.AuthenticationProvider;
import com.elvevik.api.auth.AuthenticationService;
import com.elvevik.api.db.SingletonObjectDatabase;
import com.elvevik.api.servlet.Request;
import com.elvevik.api.user.User;
import com.elvevik.plugins.authentication.code.AbstractCodeAuthenticationProvider;
import com.elvevik.plugins.authentication.email.ui.EmailAuthenticationPage;
import com.elvevik.plugins.email.EmailAttachment;
import com.elvevik.plugins.email.RecipientHolder;
import com.elvevik.plugins.templates.MessageService;
import com.elvevik.utils.StaticResolver;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class EmailAuthenticationProviderImpl extends AbstractCodeAuthenticationProvider implements EmailAuthenticationProvider, StartupAware {

	static Logger log = LoggerFactory.getLogger(EmailAuthenticationProviderImpl.class);

	@Autowired
	private AuthenticationService authenticationService; 
	
	@Autowired
	private MessageService messageService;

	@Autowired
	private SingletonObjectDatabase<EmailAuthenticationConfiguration> configDatabase;

	public EmailAuthenticationProviderImpl() {
		super("emailAuthenticationCodes");
	}

	/**
	 * Resolves the code template with a single token named "code" and sends it to the one address
	 * chosen on the email page, with no attachments.
	 */
	@Override
	protected void doSendAuthenticationCode(User user, String code) {
		
		StaticResolver resolver = new StaticResolver();
		resolver.addToken("code", code);
		
		var config = configDatabase.getObject(EmailAuthenticationConfiguration.class);
		// The cloud service is switched on only for this send; the finally block switches it off
		// again even if sending throws, so later messages don't inherit it.
		if(config.getUseCloudService()) {
			messageService.enableCloudService();
		}
		
		try {
	
			// Key is the page's prefix plus the user's UUID; if the page hasn't stored an address
			// yet, the recipient is null.
			var emailAddress = (String)Request.get().getSession().getAttribute(EmailAuthenticationPage.SELECTED_EMAIL_ADDRESS + user.getUuid());
			
			messageService.sendMessage(EmailAuthenticationProvider.AUTHENTICATION_CODE_EMAIL, 
					resolver, Arrays.asList(new RecipientHolder(emailAddress)), new EmailAttachment[] { });
		} finally {
			messageService.disableCloudService();	
		}
	}
	
	/**
	 * Read on each call, so a change to the configured length applies to the next code made.
	 */
	protected int getCodeLength() {
		var config = configDatabase.getObject(EmailAuthenticationConfiguration.class);
		return config.getCodeLength();
	}


	@Override
	public void onApplicationStartup() {
		
		// The provider bean is fetched from the application context rather than passing this, and
		// is registered with the email page as its only page.
		authenticationService.registerAuthenticationPage(
				(AuthenticationProvider) ApplicationServiceImpl.getInstance().getBean(EmailAuthenticationProvider.class), 
				new Class[] { EmailAuthenticationPage.class });
	}

	@Override
	public String getBundle() {
		return EMAIL_AUTHENTICATION;
	}

	@Override
	public String getIcon() {
		return "fa-envelope-open-text";
	}

	@Override
	public boolean isUserSetupRequired() {
		var config = configDatabase.getObject(EmailAuthenticationConfiguration.class);
		return config.getPromptForEmails();
	}

	@Override
	public int getMinimumEmailAddressesRequired() {
		var config = configDatabase.getObject(EmailAuthenticationConfiguration.class);
		return config.getMinimumEmailsRequired();
	}

	@Override
	public boolean hasSufficientCredentials(User user) {
		// E.g. a minimum of 2 with a primary and one secondary address gives 2 <= 2, so true; a
		// minimum of 0 is always met.
		return getMinimumEmailAddressesRequired() <= countEmails(user);
	}

	@Override
	public boolean supportsMultipleCredentials() {
		return true;
	}

	@Override
	public String getAuthenticatorUUID() {
		return AUTHENTICATOR_UUID;
	}

	@Override
	public String getAuthenticatorKey() {
		return EMAIL_AUTHENTICATION;
	}

	@Override
	public boolean isSecretCapture() {
		return true;
	}

	@Override
	public boolean isIdentityCapture() {
		return false;
	}

	@Override
	public String getName() {
		return "Email Authentication";
	}

	@Override
	public String getManagementUri() {
		return "/app/ui/contact-preferences";
	}

}
