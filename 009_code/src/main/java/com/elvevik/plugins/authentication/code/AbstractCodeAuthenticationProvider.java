/*
 * Issues, stores, checks and deletes one-time numeric codes for each user, keyed by user UUID in a
 * named cache from CacheService. generateAuthenticationCode stores a code and then calls
 * sendAuthenticationCode, which hands the stored code to the subclass's doSendAuthenticationCode.
 * A successful check or a failed one removes the code, so each code works once. Subclasses supply
 * the delivery step and the code length.
 */
package com.elvevik.plugins.authentication.code;

import com.elvevik.api.cache.CacheService;
import com.elvevik.api.permissions.AccessDeniedException;
import com.elvevik.api.user.User;
import com.elvevik.utils.Utils;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class AbstractCodeAuthenticationProvider implements CodeAuthenticationProvider {

    static Logger log = LoggerFactory.getLogger(AbstractCodeAuthenticationProvider.class);

    @Autowired
    private CacheService cacheService;

    /**
     * Name of the shared cache that holds the codes, so every method reads and writes the same
     * map.
     */
    private final String cacheName;

    public AbstractCodeAuthenticationProvider(String cacheName) {
        this.cacheName = cacheName;
    }

    @Override
    public void sendAuthenticationCode(User user) {

        Map<String, String> codeCache = cacheService.getCacheOrCreate(cacheName,
                String.class,
                String.class,
                TimeUnit.MINUTES.toMillis(15));

        // With no stored code, generating one calls back into this method, which then finds the
        // code and sends it. The loop ends after one round.
        String code = codeCache.get(user.getUuid());

        if(Objects.isNull(code)) {
            generateAuthenticationCode(user);
        } else {
            doSendAuthenticationCode(user, code);
        }
    }
    protected abstract void doSendAuthenticationCode(User user, String code);

    @Override
    public boolean hasAuthenticationCode(User user) {
        Map<String, String> codeCache = getCache();
        String code = codeCache.get(user.getUuid());
        // A blank string such as "  " counts as no code, so the page will generate a fresh one.
        return Objects.nonNull(code) && StringUtils.isNotBlank(code);
    }

    @Override
    public void resetAuthentication(User user) {
        getCache().remove(user.getUuid());
    }

    @Override
    public void generateAuthenticationCode(User user) {
        Map<String, String> codeCache = getCache();
        String code;
        // Boolean.getBoolean is true only when the development property is set to "true", ignoring
        // case. In that case, or when the shared-code property exists at all, every user gets that
        // property's value, or "123456" if only the development flag is set.
        if(Boolean.getBoolean("elvevik.development") || System.getProperty("elvevik.sameCodeForAllAuthentications") != null) {
            code = System.getProperty("elvevik.sameCodeForAllAuthentications", "123456");
        } else {
            code = Utils.generateRandomNumericString(getCodeLength());
        }

        codeCache.put(user.getUuid(), code);
        log.info("Authentication code generated for user {}", user.getUuid());
        sendAuthenticationCode(user);
    }

    protected abstract int getCodeLength();

    @Override
    public void assertAuthenticationCode(User user, String code) {
        Map<String, String> codeCache = getCache();
        String authenticationCode = codeCache.get(user.getUuid());
        if(Objects.isNull(authenticationCode)) {
            throw new AccessDeniedException("The code cannot be authenticated! Request a new authentication code");
        }
        // A null submitted code never matches. A wrong code deletes the stored one, so each stored
        // code allows only one guess before a new code must be requested.
        if(!authenticationCode.equals(code)) {
            codeCache.remove(user.getUuid());
            throw new AccessDeniedException("Invalid Credentials!");
        }
        // Deleting after a match makes a used code unusable a second time.
        codeCache.remove(user.getUuid());
    }

    protected Map<String, String> getCache() {
        return cacheService.getCacheOrCreate(cacheName,
                String.class,
                String.class,
                TimeUnit.MINUTES.toMillis(5));
    }
}
