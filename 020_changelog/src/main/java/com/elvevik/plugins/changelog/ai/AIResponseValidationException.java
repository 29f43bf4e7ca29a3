/*
 * Unchecked, message-only exception that GitReleaseValidator throws when a gist fails its checks.
 */
package com.elvevik.plugins.changelog.ai;

import java.io.Serial;

public class AIResponseValidationException extends RuntimeException {
    @Serial
    private static final long serialVersionUID = -2163431040196105626L;

    public AIResponseValidationException(String msg) {
        super(msg);
    }
}
