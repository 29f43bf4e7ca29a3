/*
 * Places voice calls that read a verification code aloud. callPhone validates the number, picks
 * the configured caller number nearest to it, and sets up the Twilio client. It stores the
 * greeting, spelled-out code message, hangup text and number in four caches under a fresh random
 * uuid for 15 minutes, then creates a call whose script URL is TwilioController's
 * startAuthentication/{uuid}. The controller reads the same caches by that uuid, so the cache
 * writes must precede the call.
 */
package com.elvevik.plugins.twilio;

import com.google.i18n.phonenumbers.NumberParseException;
import com.elvevik.api.cache.CacheService;
import com.elvevik.api.db.SingletonObjectDatabase;
import com.elvevik.api.servlet.Request;
import com.elvevik.plugins.verification.phone.PhoneCallProvider;
import com.elvevik.plugins.verification.phone.PhoneVerificationService;
import com.elvevik.utils.Utils;
import com.twilio.rest.api.v2010.account.Call;
import com.twilio.type.PhoneNumber;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class TwilioPhoneProvider implements PhoneCallProvider {

    /**
     * Cache names shared with TwilioController; the controller looks them up by these exact
     * strings.
     */
    public static final String PHONE_AUTHENTICATION_MESSAGES = "phoneAuthenticationMessages";
    public static final String PHONE_AUTHENTICATION_HELLO = "phoneAuthenticationHello";
    public static final String PHONE_AUTHENTICATION_HANGUP = "phoneAuthenticationHangup";
    public static final String PHONE_AUTHENTICATION_NUMBERS = "phoneAuthenticationNumbers";

    @Autowired
    private SingletonObjectDatabase<SMSProvider> providerConfig;

    @Autowired
    private PhoneVerificationService phoneService;

    @Autowired
    private CacheService cacheService;

    @Override
    public boolean isEnabled() {
        return providerConfig.getObject(SMSProvider.class).getEnabled();
    }

    @Override
    public void callPhone(String phoneNumber,
                          String hello,
                          String repeatableMessage,
                          String code,
                          String hangup) throws IOException {


        try {

            SMSProvider config = providerConfig.getObject(SMSProvider.class);

            String ACCOUNT_SID = config.getAccountSid();
            String AUTH_TOKEN = config.getAuthToken();

            // The validated number is used for the nearest-number lookup, the cache entry and the
            // dialled call; a parse failure is rethrown below as IllegalStateException.
            phoneNumber = phoneService.validateNumber(phoneNumber);
            var from = phoneService.findNearestNumber(phoneNumber, config.getPhoneNumbers());

            TwilioMessagingProvider.init(ACCOUNT_SID, AUTH_TOKEN);

            // A fresh random key per call keeps the cached texts of concurrent calls apart.
            var uuid = UUID.randomUUID().toString();

            // Each "[code]" in the message becomes the spelled-out code, e.g. code "482" gives "4.
            // 8. 2.".
            repeatableMessage = repeatableMessage.replace("[code]", generateCodeMessage(code));

            // The 15-minute expiry bounds how long the caller can replay the code.
            cacheService.getCacheOrCreate(PHONE_AUTHENTICATION_MESSAGES, String.class, String.class, TimeUnit.MINUTES.toMillis(15)).put(uuid, repeatableMessage);
            cacheService.getCacheOrCreate(PHONE_AUTHENTICATION_HELLO, String.class, String.class, TimeUnit.MINUTES.toMillis(15)).put(uuid, hello);
            cacheService.getCacheOrCreate(PHONE_AUTHENTICATION_HANGUP, String.class, String.class, TimeUnit.MINUTES.toMillis(15)).put(uuid, hangup);
            cacheService.getCacheOrCreate(PHONE_AUTHENTICATION_NUMBERS, String.class, String.class, TimeUnit.MINUTES.toMillis(15)).put(uuid, phoneNumber);

            // The script URL uses the base of the current request's URL, so Twilio calls back to
            // the host that handled this request.
            Call call = Call.creator(
                    new PhoneNumber(phoneNumber),
                    new PhoneNumber(from),
                    new URI(Utils.getBaseURL(Request.get().getRequestURL().toString()) + "/app/api/twilio/startAuthentication/" + uuid)).create();

        } catch(NumberParseException | URISyntaxException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }


    }

    /**
     * Puts ". " between the characters and ends with ".", e.g. "91" gives "9. 1." and an empty
     * code gives ".".
     */
    private String generateCodeMessage(String code) {

        var bui = new StringBuilder();
        for(var chr : code.toCharArray()) {
            // The length check puts the separator only between characters, never before the first.
            if(bui.length() > 0) {
                bui.append(". ");
            }
            bui.append(chr);
        }
        bui.append(".");
        return bui.toString();
    }
}
