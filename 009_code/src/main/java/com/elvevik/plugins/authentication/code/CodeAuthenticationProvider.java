/*
 * Contract for providers that issue, deliver and check one-time codes. It also names the text
 * bundle and icon the code page shows.
 */
package com.elvevik.plugins.authentication.code;

import com.elvevik.api.auth.AuthenticationProvider;
import com.elvevik.api.user.User;

public interface CodeAuthenticationProvider extends AuthenticationProvider {

    void sendAuthenticationCode(User user);

    void assertAuthenticationCode(User user, String code);

    void generateAuthenticationCode(User user);

    boolean hasAuthenticationCode(User user);

    void resetAuthentication(User user);

    String getBundle();

    /**
     * The secret the user's codes are made from, where the provider keeps one.
     */
    default String getSecretKey(String username) {
        return null;
    }

    /**
     * The group is joined with getIcon as one space-separated class list on the page's icon
     * element.
     */
    default String getIconGroup() {
        return "fa-solid";
    }

    String getIcon();
}
