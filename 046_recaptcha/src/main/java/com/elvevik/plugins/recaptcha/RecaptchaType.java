/*
 * Chooses whether the login page loads the score script or the challenge widget.
 */
package com.elvevik.plugins.recaptcha;

public enum RecaptchaType {
    SCORE,
    CHALLENGE
}
