package com.elvevik.plugins.changelog.auth.header;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Builds the value of an HTTP Basic Authorization header.
 */
public final class BasicAuthEncoder {

    private BasicAuthEncoder() {
    }

    public static String encode(String user, String secret) {
        return "Basic " + Base64.getEncoder()
                .encodeToString((user + ":" + secret).getBytes(StandardCharsets.UTF_8));
    }
}
