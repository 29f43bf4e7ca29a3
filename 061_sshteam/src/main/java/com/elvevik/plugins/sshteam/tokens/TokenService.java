/*
 * Contract for issuing user tokens, checking them, and running work as the token's user.
 */
package com.elvevik.plugins.sshteam.tokens;

import java.util.concurrent.Callable;

public interface TokenService {
    
    String CURRENT_TOKEN = "currentSSHToken";

    String generateUserToken();
    
    boolean validateToken(String token);

    <T> T asToken(String token, Callable<T> callable);

}
