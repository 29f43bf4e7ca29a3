/*
 * Issues random tokens that stand for the logged-in user and keeps each token-to-user-UUID pair in
 * a shared cache. generateUserToken writes the pair and records the token in the HTTP session.
 * validateToken reads the pair back and checks that the user still loads. asToken validates first
 * and then runs the caller's work under that user's permissions. Every call opens the cache with
 * identical arguments, so whichever runs first creates it.
 */
package com.elvevik.plugins.sshteam.tokens;

import com.elvevik.api.cache.CacheService;
import com.elvevik.api.permissions.AuthenticatedService;
import com.elvevik.api.permissions.PermissionService;
import com.elvevik.api.servlet.Request;
import com.elvevik.api.session.SessionTimeoutException;
import com.elvevik.api.session.SessionUtils;
import com.elvevik.api.session.UnauthorizedException;
import com.elvevik.api.user.UserService;
import com.elvevik.utils.Utils;

import java.time.Duration;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class TokenServiceImpl extends AuthenticatedService implements TokenService {

    private static final String TOKEN_CACHE = "tokenCache";

    private static final Logger log = LoggerFactory.getLogger(TokenServiceImpl.class);

    @Autowired
    private CacheService cacheService; 

    @Autowired
    private UserService userService;

    @Autowired
    private PermissionService permissionService;

    @Autowired
    private SessionUtils sessionUtils;

    public String generateUserToken() {
        
        try {
            // Runs as the session's user, so getCurrentUser inside the lambda returns that user,
            // whose UUID becomes the cached value.
            return permissionService.as(sessionUtils.getCurrentUser(Request.get()), () -> {

                
                Map<String, String> cache = cacheService.getCacheOrCreate(TOKEN_CACHE, 
                        String.class, String.class, Duration.ofMinutes(15).toMillis());
                
                // Yields "tk_" plus 16 random alphanumerics, 19 characters in all.
                String token = String.format("tk_%s", Utils.generateRandomAlphaNumericString(16));
                
                cache.put(token, getCurrentUser().getUuid());
                
                // Keeps the latest token on the session, so a new call replaces the previously
                // recorded one.
                Request.get().getSession().setAttribute(CURRENT_TOKEN, token);
                
                return token;
            });
        } catch (UnauthorizedException | SessionTimeoutException e) {
            // Turns the checked session and permission failures into an unchecked exception for
            // callers.
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    @Override
    public boolean validateToken(String token) {
        
        try {
            
            Map<String, String> cache = cacheService.getCacheOrCreate(TOKEN_CACHE, String.class, String.class, Duration.ofMinutes(15).toMillis());
            String uuid  = cache.get(token);
            if(StringUtils.isNotBlank(uuid)) {
                // Loads the user only to confirm the UUID still resolves; a failure here is caught
                // below and yields false.
                userService.getObjectByUUID(uuid);
                return true;
            }
            
        } catch (Throwable e) {
            // Any failure, including a cache error, is logged and treated as an invalid token
            // rather than rethrown.
            log.error("Failed to validate token", e);
        }

        return false;
    }

    @Override
    public <T> T asToken(String token, Callable<T> callable) {
        
        if(!validateToken(token)) {
            throw new UnauthorizedException();
        }
        
        // Reads the cache again because validateToken returns only a boolean; if the entry
        // disappeared in between, the blank check falls through to UnauthorizedException.
        Map<String, String> cache = cacheService.getCacheOrCreate(TOKEN_CACHE, String.class, String.class, Duration.ofMinutes(15).toMillis());
        String uuid = cache.get(token);
        if(StringUtils.isNotBlank(uuid)) {
            return permissionService.as(userService.getObjectByUUID(uuid), callable);
        }
        
        throw new UnauthorizedException();

    }



}
